package org.jpedal.clip;

import java.util.Arrays;

/**
 * Abstract base class adding affine drawing, which is not supported here.
 */
public abstract class AffinePainter extends ShapePainter {

    /**
     * Always throws {@link UnsupportedOperationException}.
     */
    void drawAffine(final double[] x) {
        // Arrays.toString prints "null" for a null array, so the message is still built.
        throw new UnsupportedOperationException("drawAffine only supported in Swing Viewer " + Arrays.toString(x));
    }
}
