/*
 * ICCBased converts single colour values through ICC_ColorSpace.toRGB. It converts whole images by
 * wrapping the samples in a BufferedImage with the profile's colour model and letting
 * ColorConvertOp produce BGR bytes, which are then reordered to RGB. An Indexed space built on it
 * goes through the base class's palette path instead.
 */
package org.jpedal.color;

import java.awt.Transparency;
import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;
import java.awt.image.BufferedImage;
import java.awt.image.ColorConvertOp;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

/**
 * ICCBased: colour values and image samples converted to sRGB through the embedded profile.
 */
public class ICCColorSpace extends PdfColorSpace {

    private final ICC_ColorSpace space;

    /**
     * @param profile the profile stream's data
     * @throws IllegalArgumentException if the profile cannot be read
     */
    public ICCColorSpace(final byte[] profile) {
        // ICC_Profile.getInstance throws IllegalArgumentException on unreadable data, and
        // ColorSpaces.createICC catches it as a RuntimeException.
        space = new ICC_ColorSpace(ICC_Profile.getInstance(profile));
        setType(1247168582);
        componentCount = space.getNumComponents();
    }

    @Override
    int toRGB(final float[] values) {
        final float[] in = new float[componentCount];
        // Each value is clamped to the profile's range for its component; components missing from
        // values stay 0.
        for (int i = 0; i < componentCount && i < values.length; i++) {
            in[i] = Math.max(space.getMinValue(i), Math.min(space.getMaxValue(i), values[i]));
        }
        final float[] out = space.toRGB(in);
        return rgb(out[0], out[1], out[2]);
    }

    @Override
    public byte[] dataToRGBByteArray(final byte[] data, final int width, final int height) {
        if (getLookupTable() != null) {
            return super.dataToRGBByteArray(data, width, height);
        }
        final int n = componentCount;
        // Short data is padded with zero bytes, so the raster always holds width × height × n
        // samples.
        final byte[] samples = data.length >= width * height * n ? data : java.util.Arrays.copyOf(data, width * height * n);
        final int[] offsets = new int[n];
        for (int i = 0; i < n; i++) {
            offsets[i] = i;
        }
        // Samples are interleaved: the scanline stride is width × n, the pixel stride is n, and
        // band i sits at offset i.
        final WritableRaster raster = Raster.createInterleavedRaster(new DataBufferByte(samples, samples.length), width,
                height, width * n, n, offsets, null);
        final ComponentColorModel model = new ComponentColorModel(space, false, false, Transparency.OPAQUE, DataBuffer.TYPE_BYTE);
        final BufferedImage source = new BufferedImage(model, raster, false, null);
        final BufferedImage rgb = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
        // A null-profile ColorConvertOp converts from the source image's ICC space to the
        // destination's sRGB.
        new ColorConvertOp(null).filter(source, rgb);
        final byte[] bgr = ((DataBufferByte) rgb.getRaster().getDataBuffer()).getData();
        final byte[] out = new byte[bgr.length];
        // TYPE_3BYTE_BGR stores blue, green, red, so bytes 0 and 2 of each pixel are swapped.
        for (int i = 0; i < out.length; i += 3) {
            out[i] = bgr[i + 2];
            out[i + 1] = bgr[i + 1];
            out[i + 2] = bgr[i];
        }
        return out;
    }
}
