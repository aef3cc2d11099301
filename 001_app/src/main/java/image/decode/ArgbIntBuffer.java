/*
 * Stores packed pixels in the int array that backs a TYPE_INT_RGB image, either one at a time
 * through setPixel or from A, R, G, B byte quadruples through setData. On toImage it replaces
 * every stored value with the result of PaletteQuantizer.quantize and returns that same image.
 */
package image.decode;

import app.color.palette.PaletteQuantizer;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

public final class ArgbIntBuffer implements PixelBuffer {
    private final int width;

    private final BufferedImage image;
    /**
     * Shared with the raster of image, so writes here change the image directly.
     */
    private final int[] rgb;

    public ArgbIntBuffer(final int width, final int height) {
        image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        rgb = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
        this.width = width;
    }

    @Override
    public final void setPixel(final int x, final int y, final int argb) {
        rgb[y * width + x] = argb;
    }

    @Override
    public final BufferedImage toImage() {
        final PaletteQuantizer quantizer = new PaletteQuantizer();

        // Convert each packed value of the int[] in place
        for (int i = 0; i < rgb.length; i++) {
            final int a = rgb[i] >>> 24;
            final int r = rgb[i] >> 16 & 255;
            final int g = rgb[i] >> 8 & 255;
            final int b = rgb[i] & 255;
            // The rewrite happens in place, so a second toImage call quantizes the values left by
            // the first.
            rgb[i] = quantizer.quantize(a, r, g, b);
        }
        return image;
    }

    @Override
    public final void setData(final byte[] data) {
        int dpos = 0;
        // Reads bytes in A, R, G, B order, unlike the R, G, B, A order of IntArgbBuffer. Bytes
        // {255,10,20,30} pack to 0xFF0A141E, and bytes left over past a multiple of four are
        // ignored.
        for (int pos = 0, size = data.length / 4; pos < size; ++pos) {
            final int a = data[dpos++] & 255;
            final int r = data[dpos++] & 255;
            final int g = data[dpos++] & 255;
            final int b = data[dpos++] & 255;
            rgb[pos] = (a << 24) | (r << 16) | (g << 8) | b;
        }
    }
}
