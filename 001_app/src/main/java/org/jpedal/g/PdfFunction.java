package org.jpedal.g;

import org.jpedal.color.ColorMapping;

/**
 * Base of the PDF functions: clips the inputs to /Domain and the outputs to /Range around the
 * evaluation of each function type.
 */
public abstract class PdfFunction implements ColorMapping {

    final float[] domain;

    final float[] range;

    PdfFunction(final float[] domain, final float[] range) {
        this.domain = domain;
        this.range = range;
    }

    /** outputs for inputs already clipped to the domain */
    abstract float[] evaluate(float[] values);

    @Override
    public final float[] map(final float[] values) {
        // Cloned so that clipping never changes the caller's array.
        final float[] in = values.clone();
        if (domain != null) {
            // domain holds min,max pairs. Inputs beyond the last pair pass through unclipped.
            for (int i = 0; i < in.length && 2 * i + 1 < domain.length; i++) {
                in[i] = clip(in[i], domain[2 * i], domain[2 * i + 1]);
            }
        }
        final float[] out = evaluate(in);
        if (range != null) {
            for (int i = 0; i < out.length && 2 * i + 1 < range.length; i++) {
                out[i] = clip(out[i], range[2 * i], range[2 * i + 1]);
            }
        }
        return out;
    }

    static float clip(final float value, final float min, final float max) {
        // clip(5, 0, 1) is 1. When min exceeds max, the result is min.
        return value < min ? min : Math.min(value, max);
    }

    /** linear map of x from [xMin, xMax] to [yMin, yMax] */
    static float interpolate(final float x, final float xMin, final float xMax, final float yMin, final float yMax) {
        // Equal bounds return yMin instead of dividing by zero. interpolate(0.5, 0, 1, 10, 20) is
        // 15.
        return xMax == xMin ? yMin : yMin + (x - xMin) * (yMax - yMin) / (xMax - xMin);
    }
}
