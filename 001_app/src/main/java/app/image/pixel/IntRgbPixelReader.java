/*
 * Reads INT_RGB pixels and returns them with full alpha.
 */
package app.image.pixel;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

/** Reads TYPE_INT_RGB: 0x00RRGGBB, opaque. */
public final class IntRgbPixelReader extends RasterPixelReader {

    private final int[] data;

    public IntRgbPixelReader(final BufferedImage image) {
        super(image);
        data = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
    }

    @Override
    public int getPixel(final int x, final int y) {
        // The unused top byte is overwritten by the OR, so every pixel comes back opaque.
        return 0xFF000000 | data[index(x, y)];
    }
}
