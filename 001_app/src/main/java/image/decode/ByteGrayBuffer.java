/*
 * Wraps the byte array behind a TYPE_BYTE_GRAY image, one byte per pixel in row order, written per
 * pixel or copied in bulk; toImage returns that same image.
 */
package image.decode;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;

public final class ByteGrayBuffer implements PixelBuffer {
    private final int width;
    private final int height;

    private final byte[] gray;
    private final BufferedImage image;

    public ByteGrayBuffer(final int width, final int height) {
        image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
        this.height = height;
        this.width = width;
        gray = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
    }

    @Override
    public final void setPixel(final int x, final int y, final int color) {
        // Only the low 8 bits of color are kept, so 300 stores 44.
        gray[y * width + x] = (byte) color;
    }

    @Override
    public final BufferedImage toImage() {
        return image;
    }

    @Override
    public final void setData(final byte[] data) {
        // Copies at most width*height bytes, so extra input is dropped and short input leaves the
        // remaining pixels unchanged.
        final int min = Math.min(height * width, data.length);
        System.arraycopy(data, 0, gray, 0, min);
    }
}
