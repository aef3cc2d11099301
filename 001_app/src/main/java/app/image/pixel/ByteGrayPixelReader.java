package app.image.pixel;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;

/** Reads TYPE_BYTE_GRAY: the grey byte in red, green and blue, opaque. */
public final class ByteGrayPixelReader extends RasterPixelReader {

    private final byte[] data;

    public ByteGrayPixelReader(final BufferedImage image) {
        super(image);
        data = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
    }

    @Override
    public int getPixel(final int x, final int y) {
        // Multiplying by 0x010101 copies the byte into red, green and blue. Example: 0x80 becomes
        // 0x808080.
        return 0xFF000000 | (data[index(x, y)] & 255) * 0x010101;
    }
}
