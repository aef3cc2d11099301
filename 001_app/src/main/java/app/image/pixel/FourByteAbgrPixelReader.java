/*
 * Reads four-byte ABGR images, reassembling the A, B, G, R bytes at the raster index into an ARGB
 * int.
 */
package app.image.pixel;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;

/** Reads TYPE_4BYTE_ABGR: bytes A, B, G, R. */
public final class FourByteAbgrPixelReader extends RasterPixelReader {

    private final byte[] data;

    public FourByteAbgrPixelReader(final BufferedImage image) {
        super(image);
        data = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
    }

    @Override
    public int getPixel(final int x, final int y) {
        final int i = index(x, y);
        // Bytes A, B, G, R at i..i+3 go to bits 24, 0, 8 and 16; A 255, B 16, G 32, R 64 gives
        // 0xFF402010.
        return (data[i] & 255) << 24 | (data[i + 3] & 255) << 16 | (data[i + 2] & 255) << 8 | data[i + 1] & 255;
    }
}
