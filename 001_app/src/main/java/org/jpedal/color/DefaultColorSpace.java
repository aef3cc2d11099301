/*
 * DeviceRGB converts colour values to packed RGB, and copies image samples through unchanged when
 * no lookup table is set.
 */
package org.jpedal.color;

/**
 * DeviceRGB: three components, red, green and blue in 0..1.
 */
public class DefaultColorSpace extends PdfColorSpace {

    public DefaultColorSpace() {
        setType(1785221209);
        componentCount = 3;
    }

    @Override
    int toRGB(final float[] values) {
        // With fewer than three values, the first value is taken as gray.
        return values.length < 3 ? gray(values[0]) : rgb(values[0], values[1], values[2]);
    }

    @Override
    public byte[] dataToRGBByteArray(final byte[] data, final int width, final int height) {
        if (getLookupTable() != null) {
            return super.dataToRGBByteArray(data, width, height);
        }
        // Samples are already RGB bytes. Short data leaves the remaining pixels black, and extra
        // bytes are ignored.
        final byte[] out = new byte[width * height * 3];
        System.arraycopy(data, 0, out, 0, Math.min(data.length, out.length));
        return out;
    }
}
