/*
 * Tests MatrixUtils on 3x3 float matrices in row-vector form: translation sits in the bottom row
 * and a point is mapped as [x y 1] times the matrix. The tests check the order of multiplication
 * and the conversion to and from AffineTransform.
 */
package org.jpedal.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.awt.geom.AffineTransform;

import org.junit.jupiter.api.Test;

class MatrixUtilsTest {

    @Test
    void multiplyAppliesTheFirstMatrixFirst() {
        final float[][] scale = {{2, 0, 0}, {0, 3, 0}, {0, 0, 1}};
        final float[][] move = {{1, 0, 0}, {0, 1, 0}, {10, 20, 1}};
        final float[][] scaleThenMove = MatrixUtils.multiply(scale, move);
        // Scale first maps (1,1) to (2,3), and the move then gives (12,23); the other order moves
        // to (11,21) and then scales to (22,63).
        assertArrayEquals(new float[]{12, 23}, MatrixUtils.transformPoint(scaleThenMove, 1, 1));
        assertArrayEquals(new float[]{22, 63}, MatrixUtils.transformPoint(MatrixUtils.multiply(move, scale), 1, 1));
    }

    @Test
    void affineTransformRoundTripKeepsShearAndTranslation() {
        final float[][] m = {{1, 2, 0}, {3, 4, 0}, {5, 6, 1}};
        final AffineTransform t = MatrixUtils.toAffineTransform(m);
        final double[] point = {1, 1};
        t.transform(point, 0, point, 0, 1);
        assertArrayEquals(new float[]{(float) point[0], (float) point[1]}, MatrixUtils.transformPoint(m, 1, 1));
        // Converting back must give every row of m exactly, including the shear terms 2 and 3.
        final float[][] back = MatrixUtils.fromAffineTransform(t);
        for (int row = 0; row < 3; row++) {
            assertArrayEquals(m[row], back[row]);
        }
    }
}
