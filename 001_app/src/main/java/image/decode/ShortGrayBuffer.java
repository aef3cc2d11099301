/*
 * Wraps the short array behind a TYPE_USHORT_GRAY image, one 16-bit sample per pixel in row order;
 * toImage returns that same image.
 */
package image.decode;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferUShort;

public final class ShortGrayBuffer implements PixelBuffer {
    private final int width;

    private final short[] gray;
    private final BufferedImage image;

    public ShortGrayBuffer(final int width, final int height) {
        image = new BufferedImage(width, height, BufferedImage.TYPE_USHORT_GRAY);
        this.width = width;
        gray = ((DataBufferUShort) image.getRaster().getDataBuffer()).getData();
    }

    @Override
    public final void setPixel(final int x, final int y, final int color) {
        // Keeps the low 16 bits of color.
        gray[y * width + x] = (short) color;
    }

    @Override
    public final BufferedImage toImage() {
        return image;
    }

    @Override
    public final void setData(final byte[] data) {
        for (int pos = 0, dpos = 0, len = data.length >> 1; pos < len; ++pos) {
            // Byte pairs are big-endian, so {0x12, 0x34} gives 0x1234; an odd last byte is
            // ignored.
            gray[pos] = (short) (((data[dpos++] & 255) << 8) | (data[dpos++] & 255));
        }
    }
}
