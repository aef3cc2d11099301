/*
 * Reads premultiplied four-byte ABGR images, returning each pixel as non-premultiplied ARGB.
 */
package app.image.pixel;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;

/** Reads TYPE_4BYTE_ABGR_PRE: bytes A, B, G, R with premultiplied colour, given back non-premultiplied. */
public final class FourByteAbgrPrePixelReader extends RasterPixelReader {

    private final byte[] data;

    public FourByteAbgrPrePixelReader(final BufferedImage image) {
        super(image);
        data = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
    }

    @Override
    public int getPixel(final int x, final int y) {
        final int i = index(x, y);
        final int a = data[i] & 255;
        // Each colour byte is divided back by alpha: alpha 128 with stored red 64 gives 64 * 255 /
        // 128 + 0.5, so red 128; alpha 0 yields black.
        return a << 24 | unpremultiply(data[i + 3] & 255, a) << 16 | unpremultiply(data[i + 2] & 255, a) << 8
                | unpremultiply(data[i + 1] & 255, a);
    }
}
