package app.image.pixel;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferUShort;

/** Reads TYPE_USHORT_GRAY: the high byte of the grey sample in red, green and blue, opaque. */
public final class UshortGrayPixelReader extends RasterPixelReader {

    private final short[] data;

    public UshortGrayPixelReader(final BufferedImage image) {
        super(image);
        data = ((DataBufferUShort) image.getRaster().getDataBuffer()).getData();
    }

    @Override
    public int getPixel(final int x, final int y) {
        // The signed short still gives its high byte after >> 8 & 255. Example: 0xFFFF gives 255
        // in all three channels.
        return 0xFF000000 | (data[index(x, y)] >> 8 & 255) * 0x010101;
    }
}
