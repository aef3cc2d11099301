/*
 * Reads premultiplied INT_ARGB pixels and returns them non-premultiplied.
 */
package app.image.pixel;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

/** Reads TYPE_INT_ARGB_PRE: 0xAARRGGBB with premultiplied colour, given back non-premultiplied. */
public final class IntArgbPrePixelReader extends RasterPixelReader {

    private final int[] data;

    public IntArgbPrePixelReader(final BufferedImage image) {
        super(image);
        data = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
    }

    @Override
    public int getPixel(final int x, final int y) {
        final int p = data[index(x, y)];
        // The unsigned shift keeps alpha 128..255 positive.
        final int a = p >>> 24;
        // Each channel is divided back by alpha; alpha 0 gives colour 0.
        return a << 24 | unpremultiply(p >> 16 & 255, a) << 16 | unpremultiply(p >> 8 & 255, a) << 8
                | unpremultiply(p & 255, a);
    }
}
