/*
 * Reads 555 RGB pixels, widening each 5-bit channel to 8 bits and setting full alpha.
 */
package app.image.pixel;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferUShort;

/** Reads TYPE_USHORT_555_RGB: 5 bits each of red, green and blue, opaque. */
public final class Ushort555RgbPixelReader extends RasterPixelReader {

    private final short[] data;

    public Ushort555RgbPixelReader(final BufferedImage image) {
        super(image);
        data = ((DataBufferUShort) image.getRaster().getDataBuffer()).getData();
    }

    @Override
    public int getPixel(final int x, final int y) {
        // The short is sign-extended, but the masks below keep only the 15 colour bits.
        final int p = data[index(x, y)];
        // Each 5-bit value is scaled by 255 / 31 and rounded: 31 gives 255, 16 gives 132.
        return 0xFF000000 | scale(p >> 10 & 31, 31) << 16 | scale(p >> 5 & 31, 31) << 8 | scale(p & 31, 31);
    }
}
