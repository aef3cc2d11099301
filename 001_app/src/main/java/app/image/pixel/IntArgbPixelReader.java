/*
 * Returns the stored int of an INT_ARGB raster unchanged, found through the shared raster index.
 */
package app.image.pixel;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

/** Reads TYPE_INT_ARGB: 0xAARRGGBB as stored. */
public final class IntArgbPixelReader extends RasterPixelReader {

    private final int[] data;

    public IntArgbPixelReader(final BufferedImage image) {
        super(image);
        data = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
    }

    @Override
    public int getPixel(final int x, final int y) {
        // The stored int already has the ARGB layout, so no unpacking is needed.
        return data[index(x, y)];
    }
}
