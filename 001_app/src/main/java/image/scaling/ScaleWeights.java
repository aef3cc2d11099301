/*
 * Holds one axis's taps for ImageScaler: output i has counts[i] taps starting at i*stride in
 * indices and weights, with weights kept as longs that storeClamped divides back down.
 */
package image.scaling;

final class ScaleWeights {
    final int[] counts, indices;
    final long[] weights;
    final int stride;

    ScaleWeights(int[] counts, int[] indices, float[] weights, int stride) {
        this.counts = counts;
        this.indices = indices;
        this.weights = new long[weights.length];
        this.stride = stride;

        // fixed-point weights scaled by 2^40 - 1
        for (int i = 0; i < this.weights.length; i++) {
            this.weights[i] = (long) (weights[i] * 1.099511627775E12);
        }
    }
}
