package org.jpedal.g;

import org.jpedal.color.ColorMapping;

/**
 * Stitching function (FunctionType 3): the domain is cut at /Bounds into k parts, each mapped
 * through /Encode onto the domain of one of the k sub-functions.
 */
public final class StitchingFunction extends PdfFunction {

    private final ColorMapping[] functions;

    private final float[] encode, bounds;

    public StitchingFunction(final ColorMapping[] functions, final float[] encode, final float[] bounds, final float[] domain, final float[] range) {
        super(domain, range);
        this.functions = functions;
        this.encode = encode;
        this.bounds = bounds == null ? new float[0] : bounds;
    }

    @Override
    float[] evaluate(final float[] values) {
        final float x = values[0];
        final int k = functions.length;
        int i = 0;
        // Picks the first part whose bound exceeds x. A value equal to a bound goes to the next
        // part: bounds [0.5] and x 0.5 give part 1.
        while (i < k - 1 && i < bounds.length && x >= bounds[i]) {
            i++;
        }
        final float low = i == 0 ? domain[0] : bounds[i - 1];
        // The last part always ends at the top of the domain.
        final float high = i == k - 1 || i >= bounds.length ? domain[1] : bounds[i];
        // Without Encode, each part maps onto 0..1.
        final float e0 = encode == null ? 0 : encode[2 * i], e1 = encode == null ? 1 : encode[2 * i + 1];
        return functions[i].map(new float[]{interpolate(x, low, high, e0, e1)});
    }
}
