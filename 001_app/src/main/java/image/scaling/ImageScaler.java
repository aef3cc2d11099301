/*
 * Resizes a BufferedImage to a target size with a separable Lanczos filter of radius 3. scale
 * returns the source itself when sizes match and uses a Java2D bicubic transform for tiny images.
 * Otherwise it works directly on the raw int or byte pixel buffer, first converting packed-binary
 * and unsupported types to byte gray or 4-byte ABGR. For each axis, computeWeights builds a list
 * of source indices and normalised weights for every output pixel. applyWeightsInt and
 * applyWeightsByte filter each needed source row horizontally into an intermediate buffer, then
 * filter vertically and write one output row at a time.
 */
package image.scaling;

import app.image.AbstractImageWriter;

import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.WritableRaster;

/**
 * Scales images using Lanczos resampling.
 * Handles separable filtering for int- and byte-packed image types.
 */
public final class ImageScaler extends AbstractImageWriter {

    /**
     * Scales a source image to target width and height using Lanczos resampling,
     * falling back to a bicubic affine transform when either image is smaller than 4 pixels.
     */
    public static BufferedImage scale(BufferedImage source, int targetW, int targetH) {
        int srcW = source.getWidth();
        int srcH = source.getHeight();
        ColorModel cm = source.getColorModel();
        // The int and byte paths treat this count as the number of packed channels per pixel, e.g.
        // 3 for TYPE_INT_RGB and 4 for TYPE_4BYTE_ABGR.
        int components = cm.getNumComponents();

        // Equal sizes return the same instance, not a copy, so a caller does not get an image of
        // its own in this case.
        if (targetW == srcW && targetH == srcH) return source;

        // With any side under 4 pixels, the Lanczos path is bypassed and bicubic interpolation
        // does the whole job.
        if (targetH < 4 || targetW < 4 || srcW < 4 || srcH < 4) {
            AffineTransform at = AffineTransform.getScaleInstance(
                    (double) targetW / source.getWidth(),
                    (double) targetH / source.getHeight());
            AffineTransformOp scaleOp = new AffineTransformOp(
                    at, AffineTransformOp.TYPE_BICUBIC);

            // The BufferedImage(width, height, type) constructor rejects TYPE_CUSTOM, so such
            // images get a compatible raster paired with the source's own colour model.
            BufferedImage dst = source.getType() == BufferedImage.TYPE_CUSTOM
                    ? new BufferedImage(cm, source.getRaster().createCompatibleWritableRaster(targetW, targetH),
                            cm.isAlphaPremultiplied(), null)
                    : new BufferedImage(targetW, targetH, source.getType());
            return scaleOp.filter(source, dst);
        }

        // A raster with a parent is a view into a larger buffer, but the index arithmetic below
        // assumes pixel 0 at offset 0 and rows exactly srcW pixels long, so such views are first
        // copied into a standalone raster.
        if (source.getRaster().getParent() != null) {
            WritableRaster copy = source.copyData(source.getRaster().createCompatibleWritableRaster(srcW, srcH));
            source = new BufferedImage(cm, copy, cm.isAlphaPremultiplied(), null);
        }

        switch (source.getType()) {
            case BufferedImage.TYPE_INT_RGB:
            case BufferedImage.TYPE_INT_BGR: {
                BufferedImage img = new BufferedImage(targetW, targetH, source.getType());
                // These are the backing arrays themselves: srcData is only read, and dstData is
                // filled in place by the scaler.
                int[] srcData = ((DataBufferInt) source.getRaster().getDataBuffer()).getData();
                int[] dstData = ((DataBufferInt) img.getRaster().getDataBuffer()).getData();

                scaleIntChannels(srcData, dstData, srcW, srcH, targetW, targetH, components);
                return img;
            }

            case BufferedImage.TYPE_INT_ARGB:
            case BufferedImage.TYPE_INT_ARGB_PRE: {
                BufferedImage img = new BufferedImage(targetW, targetH, source.getType());
                // Cloned because the loop below rewrites pixels, and the caller's image must keep
                // its own data.
                int[] srcData = ((DataBufferInt) source.getRaster().getDataBuffer()).getData().clone();

                // Turns fully transparent black into transparent white, so taps that reach a
                // transparent neighbour pull colour towards white rather than black. This writes
                // into a copy of the source data, and only for non-premultiplied images.
                for (int i = 0; i < srcData.length; i++) {
                    if (srcData[i] == 0 && !cm.isAlphaPremultiplied()) srcData[i] = 0xFFFFFF;
                }

                int[] dstData = ((DataBufferInt) img.getRaster().getDataBuffer()).getData();

                scaleIntChannels(srcData, dstData, srcW, srcH, targetW, targetH, components);
                return img;
            }

            case BufferedImage.TYPE_3BYTE_BGR:
            case BufferedImage.TYPE_4BYTE_ABGR:
            case BufferedImage.TYPE_BYTE_GRAY: {
                BufferedImage img = new BufferedImage(targetW, targetH, source.getType());
                // Pixels are interleaved with one byte per component, so components also gives
                // bytes per pixel: 3 for BGR, 4 for ABGR, 1 for gray.
                byte[] srcData = ((DataBufferByte) source.getRaster().getDataBuffer()).getData();
                byte[] dstData = ((DataBufferByte) img.getRaster().getDataBuffer()).getData();

                scaleByteChannels(srcData, dstData, srcW, srcH, targetW, targetH, components);
                return img;
            }

            case BufferedImage.TYPE_BYTE_BINARY: {
                // Packed binary stores several pixels per byte, so it is drawn into one-byte gray
                // first; the result is TYPE_BYTE_GRAY, not binary.
                BufferedImage temp = new BufferedImage(source.getWidth(), source.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
                temp.createGraphics().drawImage(source, 0, 0, null);

                BufferedImage img = new BufferedImage(targetW, targetH, temp.getType());
                byte[] srcData = ((DataBufferByte) temp.getRaster().getDataBuffer()).getData();
                byte[] dstData = ((DataBufferByte) img.getRaster().getDataBuffer()).getData();

                // 1 is passed explicitly because the gray copy has one byte per pixel, whatever
                // the binary source's colour model reports.
                scaleByteChannels(srcData, dstData, srcW, srcH, targetW, targetH, 1);
                return img;
            }

            default: {
                // Every other type is rendered into 4BYTE_ABGR and scaled as four channels, so the
                // result is ABGR whatever the input type.
                BufferedImage temp = new BufferedImage(source.getWidth(), source.getHeight(), BufferedImage.TYPE_4BYTE_ABGR);
                temp.createGraphics().drawImage(source, 0, 0, null);

                BufferedImage img = new BufferedImage(targetW, targetH, temp.getType());
                byte[] srcData = ((DataBufferByte) temp.getRaster().getDataBuffer()).getData();
                byte[] dstData = ((DataBufferByte) img.getRaster().getDataBuffer()).getData();

                scaleByteChannels(srcData, dstData, srcW, srcH, targetW, targetH, 4);
                return img;
            }
        }
    }

    /**
     * Scales integer-packed image channels (e.g., RGB, ARGB).
     */
    private static void scaleIntChannels(int[] src, int[] dst,
                                         int srcW, int srcH, int dstW, int dstH, int components) {
        // Horizontal taps come from the widths and vertical taps from the heights; both are built
        // by the same kernel logic.
        ScaleWeights sx = computeWeights(srcW, dstW);
        ScaleWeights sy = computeWeights(srcH, dstH);

        applyWeightsInt(src, dst, srcW, srcH, dstW, dstH, components, sx, sy);
    }

    /**
     * Scales byte-packed image channels (e.g., 3BYTE_BGR, ABGR).
     */
    private static void scaleByteChannels(byte[] src, byte[] dst,
                                          int srcW, int srcH, int dstW, int dstH, int components) {
        ScaleWeights sx = computeWeights(srcW, dstW);
        ScaleWeights sy = computeWeights(srcH, dstH);

        applyWeightsByte(src, dst, srcW, srcH, dstW, dstH, components, sx, sy);
    }

    /**
     * Computes Lanczos weights for scaling a single axis.
     */
    private static ScaleWeights computeWeights(int srcSize, int dstSize) {
        // scale is output size over input size, e.g. 100 to 50 gives 0.5. The radius grows with
        // the ratio either way: 3/0.5 = 6 for halving, 3*2 = 6 for doubling. stride then reserves
        // (int)(2*radius + 2) tap slots per output pixel, 14 in both cases, so the taps of output
        // i start at i*stride.
        float scale = (float) dstSize / srcSize;

        float filterRadius = 3.0f;
        if (scale < 1.0f) filterRadius /= scale;
        else filterRadius *= scale;

        int stride = (int) (filterRadius * 2f + 2);

        int[] counts = new int[dstSize];
        float[] rawWeights = new float[dstSize * stride];
        int[] indices = new int[dstSize * stride];

        // Upscaling ignores filterRadius for its window and spans about 3 source pixels each side;
        // downscaling widens the window and stretches the kernel to match.
        if (scale < 1.0f) {
            computeDownscaleWeights(srcSize, dstSize, scale, counts, stride, rawWeights, indices, filterRadius);
        } else {
            computeUpscaleWeights(srcSize, dstSize, scale, counts, stride, rawWeights, indices);
        }

        return new ScaleWeights(counts, indices, rawWeights, stride);
    }

    /**
     * Computes weights for upscaling images.
     */
    private static void computeUpscaleWeights(int srcSize, int dstSize, float scale,
                                              int[] counts, int stride, float[] rawWeights, int[] indices) {
        for (int i = 0; i < dstSize; i++)
        {
            int offset = i * stride;
            // Output pixel i maps to source coordinate i/scale with no half-pixel offset, e.g.
            // scale 2 puts i = 3 at 1.5, giving taps j = -2..4.
            float centre = i / scale;
            int left = (int) Math.floor(centre - 3);
            int right = (int) Math.ceil(centre + 3);

            for (int j = left; j < right; j++) {
                float weight = lanczos(centre - j);
                // A tap whose kernel value is exactly zero takes no slot.
                if (weight != 0) {
                    int pos = j;
                    // Indices outside the source are mirrored: negatives reflect about 0 without
                    // repeating the edge (-1 becomes 1), and indices past the end reflect with the
                    // edge repeated (srcSize 10: 10 becomes 9, 11 becomes 8).
                    if (j < 0) pos = -j;
                    else if (j >= srcSize) {
                        pos = srcSize - j + srcSize - 1;
                    }

                    // counts[i] is incremented here, so it ends as the number of stored taps for
                    // output i.
                    int k = counts[i]++;
                    if (pos < 0 || pos >= srcSize) {
                        weight = 0;
                    }

                    indices[offset + k] = pos;
                    rawWeights[offset + k] = weight;
                }
            }

            int totalCount = counts[i];
            float sum = 0f;
            // Weights are normalised to sum to 1 so that uniform areas keep their level; a zero
            // sum leaves them unchanged.
            for (int j = 0; j < totalCount; j++) {
                sum += rawWeights[offset + j];
            }

            if (sum != 0f) {
                for (int j = 0; j < totalCount; j++) {
                    rawWeights[offset + j] /= sum;
                }
            }
        }
    }

    /**
     * Computes weights for downscaling images.
     */
    private static void computeDownscaleWeights(int srcSize, int dstSize, float scale,
                                                int[] counts, int stride, float[] rawWeights, int[] indices, float filterRadius) {
        // Stretches the kernel over the wider window: with scale 0.5 the radius is 6, so
        // weightScale is 1/(6/3) = 0.5 and a source pixel 4 away gets lanczos(2).
        float weightScale = (float) (1f / (Math.ceil(filterRadius) / 3f));

        for (int i = 0; i < dstSize; i++)
        {
            int offset = i * stride;
            float centre = i / scale;
            int left = (int) Math.floor(centre - filterRadius);
            int right = (int) Math.ceil(centre + filterRadius);

            // Unlike the upscale loop, right is inclusive here; mirroring and normalisation work
            // the same way as in computeUpscaleWeights.
            for (int j = left; j <= right; j++) {
                float weight = lanczos(weightScale * (centre - j));
                if (weight != 0) {
                    int pos = j;
                    if (j < 0) pos = -j;
                    else if (j >= srcSize) {
                        pos = srcSize - j + srcSize - 1;
                    }

                    int k = counts[i]++;
                    if (pos < 0 || pos >= srcSize) {
                        weight = 0;
                    }

                    indices[offset + k] = pos;
                    rawWeights[offset + k] = weight;
                }
            }

            int totalCount = counts[i];
            float sum = 0f;
            for (int j = 0; j < totalCount; j++) {
                sum += rawWeights[offset + j];
            }

            if (sum != 0f) {
                for (int j = 0; j < totalCount; j++) {
                    rawWeights[offset + j] /= sum;
                }
            }
        }
    }

    /**
     * Applies weights to integer-packed image channels using separable resampling.
     */
    private static void applyWeightsInt(int[] src, int[] dst, int srcW, int srcH,
                                        int dstW, int dstH, int components, ScaleWeights sx, ScaleWeights sy) {
        // componentBuf holds one channel of one source row. intermediate stores each horizontally
        // filtered source row as dstW*components bytes and is filled lazily. processed marks which
        // source rows are already there.
        int[] componentBuf = new int[srcW];
        int[] pixelBuf = new int[srcW];
        int stride = dstW * components;

        byte[] outLine = new byte[dstW * components];
        byte[] intermediate = new byte[srcH * dstW * components];
        byte[] processed = new byte[srcH];

        for (int y = 0; y < dstH; y++) {
            int idxStart = y * sy.stride;
            int idxCount = sy.counts[y];
            int idx = idxStart;

            for (int i = 0; i < idxCount; i++) {
                int yy = sy.indices[idx++];
                // Each source row is filtered horizontally at most once, then reused by every
                // later output row whose vertical taps include it.
                if (processed[yy] != 0) continue;

                processed[yy] = 1;
                copyIntRow(src, yy, srcW, pixelBuf);

                for (int b = 0; b < components; b++) {
                    extractIntChannel(pixelBuf, b, componentBuf, components);

                    for (int x = 0; x < dstW; x++) {
                        int localCount = sx.counts[x];
                        // accum sums channel values of 0..255 times fixed-point weights that add
                        // up to about 2^40 - 1, so it fits in a long; storeClamped scales it back
                        // down.
                        long accum = 0;
                        int localIdx = x * sx.stride;

                        for (int j = 0; j < localCount; j++) {
                            accum += componentBuf[sx.indices[localIdx]] * sx.weights[localIdx];
                            localIdx++;
                        }

                        // The horizontal result is clamped and cut to 8 bits before the vertical
                        // pass reads it.
                        storeClamped(intermediate, stride * yy + components * x + b, accum);
                    }
                }
            }

            for (int x = 0; x < dstW; x++) {
                int offset = components * x;

                // Vertical pass: each component of output pixel x is the weighted sum of that
                // component across the source rows tapped for output row y.
                for (int b = components - 1; b >= 0; b--) {
                    long sum = 0;
                    int localIdx = idxStart;

                    for (int i = idxCount - 1; i >= 0; i--) {
                        int sy_i = sy.indices[localIdx];
                        sum += (intermediate[stride * sy_i + offset + b] & 0xFF) * sy.weights[localIdx];
                        localIdx++;
                    }

                    storeClamped(outLine, offset + b, sum);
                }
            }

            // outLine holds components bytes per pixel in channel order, which are repacked here
            // into one int per pixel of row y.
            packBytesToInts(outLine, dst, y, dstW, components);
        }
    }

    /**
     * Applies weights to byte-packed image channels using separable resampling.
     */
    private static void applyWeightsByte(byte[] src, byte[] dst, int srcW, int srcH,
                                         int dstW, int dstH, int components, ScaleWeights sx, ScaleWeights sy) {
        // Same two-pass scheme as applyWeightsInt, but source rows are interleaved bytes rather
        // than packed ints.
        int[] componentBuf = new int[srcW];
        byte[] rowBuf = new byte[srcW * components];
        int stride = dstW * components;

        byte[] outLine = new byte[dstW * components];
        byte[] intermediate = new byte[srcH * dstW * components];
        byte[] processed = new byte[srcH];

        for (int y = 0; y < dstH; y++) {
            int idxStart = y * sy.stride;
            int idxCount = sy.counts[y];
            int idx = idxStart;

            for (int i = 0; i < idxCount; i++) {
                int yy = sy.indices[idx++];
                if (processed[yy] != 0) continue;

                processed[yy] = 1;
                // Row yy of intermediate starts at stride*yy, where stride is dstW*components.
                int yOffset = stride * yy;
                copyByteRow(src, yy, srcW, rowBuf, components);

                for (int b = 0; b < components; b++) {
                    extractByteChannel(rowBuf, b, componentBuf, components);

                    for (int x = 0; x < dstW; x++) {
                        int localCount = sx.counts[x];
                        long accum = 0;
                        int localIdx = x * sx.stride;

                        for (int j = 0; j < localCount; j++) {
                            accum += componentBuf[sx.indices[localIdx]] * sx.weights[localIdx];
                            localIdx++;
                        }

                        storeClamped(intermediate, yOffset + components * x + b, accum);
                    }
                }
            }

            for (int x = 0; x < dstW; x++) {
                int offset = components * x;

                for (int b = 0; b < components; b++) {
                    long sum = 0;
                    int localIdx = idxStart;

                    for (int i = 0; i < idxCount; i++) {
                        int sy_i = sy.indices[localIdx];
                        sum += (intermediate[stride * sy_i + offset + b] & 0xFF) * sy.weights[localIdx];
                        localIdx++;
                    }

                    storeClamped(outLine, b + offset, sum);
                }
            }

            // Byte output lines need no repacking and are copied straight into row y of dst.
            expandByteRows(outLine, dst, y, dstW, components);
        }
    }

    private static void storeClamped(byte[] dst, int idx, long value) {
        // Divides out the fixed-point factor, e.g. 200 times weights summing to 2^40 - 1 gives
        // 200. Division truncates toward zero. Negative Lanczos lobes can push results below 0 or
        // above 255, and such results are clamped.
        long clamped = value / ((1L << 40) - 1);
        dst[idx] = clamped < 0 ? (byte) 0 : clamped > 0xFF ? (byte) 0xFF : (byte) clamped;
    }

    private static void extractIntChannel(int[] src, int channel, int[] dst, int components) {
        // Channel 0 is the highest byte in use: with 4 components the shifts are 24, 16, 8, 0,
        // which puts alpha first for ARGB; with 3 they are 16, 8, 0.
        int shift = 8 * (components - channel - 1);
        for (int i = 0; i < dst.length; i++) {
            dst[i] = (src[i] >> shift) & 0xFF;
        }
    }

    private static void extractByteChannel(byte[] src, int offset, int[] dst, int components) {
        // Reads every components-th byte starting at offset, which is one channel of an
        // interleaved row.
        int idx = offset;
        for (int i = 0; i < dst.length; i++) {
            dst[i] = src[idx] & 0xFF;
            idx += components;
        }
    }

    private static void copyIntRow(int[] src, int row, int srcW, int[] dst) {
        System.arraycopy(src, row * srcW, dst, 0, srcW);
    }

    private static void copyByteRow(byte[] src, int row, int srcW, byte[] dst, int comps) {
        // Assumes rows lie back to back without padding, each srcW*comps bytes long.
        System.arraycopy(src, row * srcW * comps, dst, 0, dst.length);
    }

    private static void packBytesToInts(byte[] line, int[] dst, int row, int width, int components) {
        int idx = row * width;
        int offset = 0;

        for (int x = 0; x < width; x++) {
            int value = 0;
            for (int b = 0; b < components; b++) {
                // Uses the same shifts as extractIntChannel, so channel b goes back into the byte
                // it came from.
                value |= (line[offset++] & 0xFF) << (8 * (components - b - 1));
            }
            dst[idx + x] = value;
        }
    }

    private static void expandByteRows(byte[] line, byte[] dst, int row, int width, int components) {
        System.arraycopy(line, 0, dst, row * width * components, width * components);
    }

    /**
     * Lanczos kernel function with radius 3.
     */
    private static float lanczos(float x) {
        // Computes 3 sin(pi x) sin(pi x/3) / (pi^2 x^2), where 9.869605 is pi squared. For
        // example, x = 0.5 gives 1.5/2.467, about 0.608. The result is symmetric in x and is 0 for
        // |x| >= 3.
        if (x == 0) return 1;
        if (x < 0) x = -x;
        if (x >= 3) return 0;
        float px = (float) Math.PI * x;
        return (float) (3 * Math.sin(px) * Math.sin(px / 3.0) / (9.869605F * x * x));
    }
}
