/*
 * Reads three-byte BGR images, reassembling the bytes at the raster index into an opaque ARGB int.
 */
package app.image.pixel;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;

/** Reads TYPE_3BYTE_BGR: bytes B, G, R, opaque. */
public final class ThreeByteBgrPixelReader extends RasterPixelReader {

    private final byte[] data;

    public ThreeByteBgrPixelReader(final BufferedImage image) {
        super(image);
        data = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
    }

    @Override
    public int getPixel(final int x, final int y) {
        final int i = index(x, y);
        // Blue sits at i and red at i + 2; bytes 16, 32, 64 give 0xFF402010.
        return 0xFF000000 | (data[i + 2] & 255) << 16 | (data[i + 1] & 255) << 8 | data[i] & 255;
    }
}
