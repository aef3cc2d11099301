/*
 * Reads 565 RGB pixels, widening red and blue from 5 bits and green from 6 bits to 8 bits.
 */
package app.image.pixel;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferUShort;

/** Reads TYPE_USHORT_565_RGB: 5 bits red, 6 green, 5 blue, opaque. */
public final class Ushort565RgbPixelReader extends RasterPixelReader {

    private final short[] data;

    public Ushort565RgbPixelReader(final BufferedImage image) {
        super(image);
        data = ((DataBufferUShort) image.getRaster().getDataBuffer()).getData();
    }

    @Override
    public int getPixel(final int x, final int y) {
        // The short is sign-extended, which the masks below cancel.
        final int p = data[index(x, y)];
        // Green has 64 levels and is scaled by 255 / 63: 63 gives 255, 32 gives 130; red and blue
        // use 255 / 31.
        return 0xFF000000 | scale(p >> 11 & 31, 31) << 16 | scale(p >> 5 & 63, 63) << 8 | scale(p & 31, 31);
    }
}
