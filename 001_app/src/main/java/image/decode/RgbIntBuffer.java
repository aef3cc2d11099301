/*
 * Wraps the int array behind a TYPE_INT_RGB image, written per pixel or from R, G, B byte triples;
 * toImage returns the same image with no conversion.
 */
package image.decode;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

public final class RgbIntBuffer implements PixelBuffer {
    private final int width;

    private final BufferedImage image;
    private final int[] rgb;

    public RgbIntBuffer(final int width, final int height) {
        image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        rgb = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
        this.width = width;
    }

    @Override
    public final void setPixel(final int x, final int y, final int argb) {
        // The top byte of argb is stored, but the RGB colour model of the image has no alpha, so
        // that byte has no visible effect.
        rgb[y * width + x] = argb;
    }

    @Override
    public final BufferedImage toImage() {
        return image;
    }

    @Override
    public final void setData(final byte[] data) {
        int dpos = 0;
        // Three bytes per pixel: {10,20,30} gives 0x0A141E, and one or two leftover bytes are
        // ignored.
        for (int pos = 0, size = data.length / 3; pos < size; ++pos) {
            final int r = data[dpos++] & 255;
            final int g = data[dpos++] & 255;
            final int b = data[dpos++] & 255;
            rgb[pos] = (r << 16) | (g << 8) | b;
        }
    }
}
