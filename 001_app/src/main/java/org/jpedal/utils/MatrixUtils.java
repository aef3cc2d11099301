package org.jpedal.utils;

import java.awt.geom.AffineTransform;

/**
 * 3x3 PDF matrices in row-vector form: {{a, b, 0}, {c, d, 0}, {e, f, 1}}, so a point maps as
 * [x y 1] x M.
 */
public final class MatrixUtils {

    private MatrixUtils() {
    }

    public static float[][] identity() {
        return new float[][]{{1, 0, 0}, {0, 1, 0}, {0, 0, 1}};
    }

    /** Returns m1 x m2, the matrix that applies m1 first and then m2 (as the cm operator concatenates). */
    public static float[][] multiply(final float[][] m1, final float[][] m2) {
        final float[][] result = new float[3][3];
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                // This is a row by column product, so the argument order matters: multiply(a, b)
                // is not in general multiply(b, a).
                result[row][col] = m1[row][0] * m2[0][col] + m1[row][1] * m2[1][col] + m1[row][2] * m2[2][col];
            }
        }
        return result;
    }

    public static AffineTransform toAffineTransform(final float[][] m) {
        // AffineTransform takes m00, m10, m01, m11, m02, m12, which are a, b, c, d, e, f, so the
        // row-vector layout maps across directly.
        return new AffineTransform(m[0][0], m[0][1], m[1][0], m[1][1], m[2][0], m[2][1]);
    }

    public static float[][] fromAffineTransform(final AffineTransform t) {
        return new float[][]{
                {(float) t.getScaleX(), (float) t.getShearY(), 0},
                {(float) t.getShearX(), (float) t.getScaleY(), 0},
                {(float) t.getTranslateX(), (float) t.getTranslateY(), 1}};
    }

    /** Returns the point (x, y) mapped by m, as {x', y'}. */
    public static float[] transformPoint(final float[][] m, final float x, final float y) {
        // Example: with e 10 and f 20 and no scaling, (1, 2) maps to (11, 22).
        return new float[]{x * m[0][0] + y * m[1][0] + m[2][0], x * m[0][1] + y * m[1][1] + m[2][1]};
    }
}
