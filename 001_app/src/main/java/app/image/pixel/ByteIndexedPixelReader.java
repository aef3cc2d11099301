/*
 * Reads 8-bit palette images by looking up each byte, found through the shared raster index, in
 * the palette.
 */
package app.image.pixel;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.IndexColorModel;

/** Reads TYPE_BYTE_INDEXED: one palette index a byte, looked up in the image's palette. */
public final class ByteIndexedPixelReader extends RasterPixelReader {

    private final byte[] data;
    /**
     * 256 entries cover every value a byte index can take.
     */
    private final int[] palette = new int[256];

    public ByteIndexedPixelReader(final BufferedImage image) {
        super(image);
        data = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
        ((IndexColorModel) image.getColorModel()).getRGBs(palette);
    }

    @Override
    public int getPixel(final int x, final int y) {
        // Masking with 255 keeps indices 128 to 255 from turning negative.
        return palette[data[index(x, y)] & 255];
    }
}
