/*
 * Unpacks a bit-packed table of samples once, in the constructor, into floats from 0 to 1, so that
 * evaluation does no bit work. evaluate maps each input through its domain and encode pairs into
 * grid coordinates. It then blends the 2^m grid points around that position and stretches each
 * blended output over its decode pair. The interpolate and clip helpers and the domain field come
 * from PdfFunction.
 */
package org.jpedal.g;

/**
 * Sampled function (FunctionType 0): a table of samples over an m-dimensional grid of /Size
 * points, read with multilinear interpolation between the grid points.
 */
public final class SampledFunction extends PdfFunction {

    private final int[] size;

    private final float[] encode, decode;

    /** samples scaled to 0..1, n outputs per grid point; the first input varies fastest */
    private final float[] samples;

    private final int outputs;

    public SampledFunction(final byte[] data, final int bitsPerSample, final float[] domain, final float[] range, final float[] encode,
             final float[] decode, final int[] size) {
        super(domain, range);
        this.size = size;
        outputs = range.length / 2;
        // Without an encode array each input maps onto 0 to size-1, e.g. a size of 5 gives the
        // pair 0, 4; each even slot stays 0 from the array's initial values.
        if (encode == null) {
            this.encode = new float[size.length * 2];
            for (int i = 0; i < size.length; i++) {
                this.encode[2 * i + 1] = size[i] - 1;
            }
        } else {
            this.encode = encode;
        }
        this.decode = decode == null ? range : decode;

        int points = 1;
        for (final int s : size) {
            points *= s;
        }
        final int count = points * outputs;
        samples = new float[count];
        // This is the largest value a sample of bitsPerSample bits can hold; with 8 bits it is
        // 255, so a stored byte of 128 becomes about 0.502.
        final double max = Math.pow(2, bitsPerSample) - 1;
        long bitPos = 0;
        for (int i = 0; i < count; i++, bitPos += bitsPerSample) {
            long value = 0;
            // Bits are read most significant first and a sample may cross byte boundaries; bits
            // past the end of data, or every bit when data is null, read as zero.
            for (int bit = 0; bit < bitsPerSample; bit++) {
                final long pos = bitPos + bit;
                final int byteIndex = (int) (pos >> 3);
                final int b = data != null && byteIndex < data.length ? data[byteIndex] : 0;
                value = (value << 1) | ((b >> (7 - (pos & 7))) & 1);
            }
            samples[i] = (float) (value / max);
        }
    }

    @Override
    float[] evaluate(final float[] values) {
        final int m = size.length;
        final int[] low = new int[m];
        final float[] frac = new float[m];
        for (int i = 0; i < m; i++) {
            float x = interpolate(values[i], domain[2 * i], domain[2 * i + 1], encode[2 * i], encode[2 * i + 1]);
            x = clip(x, 0, size[i] - 1);
            // Capping low at size-2 keeps low+1 a real grid point, so x equal to size-1 gets low
            // size-2 and frac 1; a dimension of size 1 gets low 0 and frac 0.
            low[i] = Math.min((int) x, Math.max(size[i] - 2, 0));
            frac[i] = x - low[i];
        }
        final float[] out = new float[outputs];
        // sum over the 2^m corners of the grid cell, each weighted by its share
        for (int corner = 0; corner < 1 << m; corner++) {
            float weight = 1;
            int index = 0;
            int stride = 1;
            for (int i = 0; i < m; i++) {
                final boolean high = (corner & (1 << i)) != 0;
                weight *= high ? frac[i] : 1 - frac[i];
                // The first input is the fastest-varying dimension, so its stride is 1 and each
                // later stride is multiplied by the earlier sizes; the min keeps a size-1
                // dimension from stepping past its only point.
                final int p = Math.min(low[i] + (high ? 1 : 0), size[i] - 1);
                index += p * stride;
                stride *= size[i];
            }
            // A corner with zero weight adds nothing, so its samples are not read.
            if (weight != 0) {
                for (int j = 0; j < outputs; j++) {
                    out[j] += weight * samples[index * outputs + j];
                }
            }
        }
        for (int j = 0; j < outputs; j++) {
            // Maps each blended 0 to 1 value linearly onto that output's decode pair, which is the
            // range when no decode array was given.
            out[j] = decode[2 * j] + out[j] * (decode[2 * j + 1] - decode[2 * j]);
        }
        return out;
    }
}
