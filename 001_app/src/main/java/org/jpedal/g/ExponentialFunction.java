/*
 * Evaluates a single-input exponential function; it has as many outputs as C0 has entries, with C0
 * defaulting to 0 and C1 to 1, and the base class clips inputs and outputs.
 */
package org.jpedal.g;

/**
 * Exponential interpolation function (FunctionType 2): y = C0 + x^N (C1 - C0) for each output.
 */
public final class ExponentialFunction extends PdfFunction {

    private final float n;

    private final float[] c0, c1;

    public ExponentialFunction(final float n, final float[] c0, final float[] c1, final float[] domain, final float[] range) {
        super(domain, range);
        this.n = n;
        this.c0 = c0 == null ? new float[]{0} : c0;
        this.c1 = c1 == null ? new float[]{1} : c1;
    }

    @Override
    float[] evaluate(final float[] values) {
        // Skips pow when N is 1. Example: N 2, C0 0, C1 10, x 0.5 gives 2.5.
        final double xn = n == 1 ? values[0] : Math.pow(values[0], n);
        final float[] out = new float[c0.length];
        for (int j = 0; j < out.length; j++) {
            out[j] = (float) (c0[j] + xn * (c1[j] - c0[j]));
        }
        return out;
    }
}
