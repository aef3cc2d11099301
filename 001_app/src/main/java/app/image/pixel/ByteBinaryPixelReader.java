/*
 * Reads pixels of a packed 1, 2 or 4 bit image by locating the byte through the raster's packed
 * sample model, extracting the pixel's bits and looking them up in the palette.
 */
package app.image.pixel;

import image.decode.PixelReader;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.IndexColorModel;
import java.awt.image.MultiPixelPackedSampleModel;
import java.awt.image.Raster;

/**
 * Reads TYPE_BYTE_BINARY: 1, 2 or 4 bits a pixel, leftmost pixel in the high bits of a byte,
 * looked up in the image's palette.
 */
public final class ByteBinaryPixelReader implements PixelReader {

    private final byte[] data;
    /**
     * 256 entries hold any palette size a packed index of at most 4 bits can address.
     */
    private final int[] palette = new int[256];
    private final MultiPixelPackedSampleModel model;
    private final int offset;
    private final int translateX;
    private final int translateY;
    private final int bits;

    public ByteBinaryPixelReader(final BufferedImage image) {
        final Raster raster = image.getRaster();
        data = ((DataBufferByte) raster.getDataBuffer()).getData();
        offset = raster.getDataBuffer().getOffset();
        model = (MultiPixelPackedSampleModel) raster.getSampleModel();
        // Coordinates are shifted by the sample model translation so a sub-image reads from its
        // place in the shared raster.
        translateX = raster.getSampleModelTranslateX();
        translateY = raster.getSampleModelTranslateY();
        bits = model.getPixelBitStride();
        ((IndexColorModel) image.getColorModel()).getRGBs(palette);
    }

    @Override
    public int getPixel(final int x, final int y) {
        final int sx = x - translateX;
        final int b = data[offset + model.getOffset(sx, y - translateY)];
        // Shifts the pixel's bits down to the low end and masks them: with 2 bits a pixel at bit
        // offset 4 the byte is shifted by 2 and masked with 3; the mask also drops the sign
        // extension of the byte.
        return palette[b >> 8 - bits - model.getBitOffset(sx) & (1 << bits) - 1];
    }
}
