/*
 * Wraps the int array behind a TYPE_INT_ARGB image. setPixel stores a packed ARGB value at
 * y*width+x, setData packs R, G, B, A byte quadruples into the array, and toImage returns the same
 * image without conversion.
 */
package image.decode;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

public final class IntArgbBuffer implements PixelBuffer {
    private final int width;

    private final BufferedImage image;
    private final int[] rgb;

    public IntArgbBuffer(final int width, final int height) {
        image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        rgb = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
        this.width = width;
    }

    @Override
    public final void setPixel(final int x, final int y, final int argb) {
        rgb[y * width + x] = argb;
    }

    @Override
    public final BufferedImage toImage() {
        return image;
    }

    @Override
    public final void setData(final byte[] data) {
        int dpos = 0;
        // Bytes {10,20,30,255} become 0xFF0A141E; trailing bytes past a multiple of four are
        // ignored.
        for (int pos = 0, size = data.length / 4; pos < size; ++pos) {
            final int r = data[dpos++] & 255;
            final int g = data[dpos++] & 255;
            final int b = data[dpos++] & 255;
            final int a = data[dpos++] & 255;
            rgb[pos] = (a << 24) | (r << 16) | (g << 8) | b;
        }
    }
}
