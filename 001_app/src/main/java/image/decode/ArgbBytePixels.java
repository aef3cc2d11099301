/*
 * Holds pixels as five bytes each, in C, M, Y, K, alpha order, and fills them in bulk through
 * setData. Each toImage call builds a new TYPE_INT_ARGB image. It passes the four colour bytes of
 * each pixel to PaletteQuantizer and places the fifth byte in the alpha channel.
 */
package image.decode;

import app.color.palette.PaletteQuantizer;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

public final class ArgbBytePixels implements PixelBuffer {
    private final int width;
    private final int height;

    private final byte[] data;

    public ArgbBytePixels(final int width, final int height) {
        this.width = width;
        this.height = height;
        // Five bytes per pixel, so a 10x10 image needs 500 bytes.
        this.data = new byte[width * height * 5];
    }

    @Override
    public final void setPixel(final int x, final int y, final int rgb) {
        // noop
    }

    @Override
    public final BufferedImage toImage() {
        final BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        final int[] rgb = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();

        int dpos = 0;
        final PaletteQuantizer quantizer = new PaletteQuantizer();
        for (int pos = 0, size = width * height; pos < size; ++pos) {
            final int c = data[dpos++] & 255;
            final int m = data[dpos++] & 255;
            final int y = data[dpos++] & 255;
            final int k = data[dpos++] & 255;
            // The fifth byte fills bits 24 to 31; an alpha byte of 0x80 gives 0x80000000 ORed with
            // the quantized colour.
            rgb[pos] = ((data[dpos++] & 255) << 24) | quantizer.quantize(c, m, y, k);
        }
        return image;
    }

    @Override
    public final void setData(final byte[] data) {
        // Copies data.length bytes from the start. A shorter array leaves later pixels unchanged,
        // and an array longer than width*height*5 throws ArrayIndexOutOfBoundsException.
        System.arraycopy(data, 0, this.data, 0, data.length);
    }
}
