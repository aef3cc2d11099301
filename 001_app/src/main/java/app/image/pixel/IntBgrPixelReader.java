/*
 * Reads INT_BGR pixels and swaps red and blue into an opaque ARGB int.
 */
package app.image.pixel;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

/** Reads TYPE_INT_BGR: 0x00BBGGRR, opaque. */
public final class IntBgrPixelReader extends RasterPixelReader {

    private final int[] data;

    public IntBgrPixelReader(final BufferedImage image) {
        super(image);
        data = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
    }

    @Override
    public int getPixel(final int x, final int y) {
        final int p = data[index(x, y)];
        // Red moves from the low byte to bits 16..23, blue from bits 16..23 to the low byte, and
        // green stays: 0x00112233 becomes 0xFF332211.
        return 0xFF000000 | (p & 255) << 16 | p & 0xFF00 | p >> 16 & 255;
    }
}
