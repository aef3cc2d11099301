/*
 * Stores palette indices for an IndexColorModel built from r, g and b. It uses one byte per pixel
 * when bitsPerPixel is 8; otherwise it packs indices most significant bits first within each row,
 * with rowStride counted in bits. setPixel writes the byte directly for 8 bits and does a
 * read-modify-write of one or two bytes for smaller sizes, logging any exception instead of
 * throwing it. setData copies raw bytes into the array of the raster.
 */
package image.decode;

import org.jpedal.utils.ErrorLog;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.IndexColorModel;

public final class PackedIndexedBuffer implements PixelBuffer {
    private final byte[] data;
    private final int bitsPerPixel;
    private final int rowStride;
    private final int mask;

    private final BufferedImage image;

    public PackedIndexedBuffer(
            final int width,
            final int height,
            final int bitsPerPixel,
            final byte[] r,
            final byte[] g,
            final byte[] b
    ) {
        // r, g and b must each hold at least 1 << bitsPerPixel entries, the palette size passed
        // here.
        final IndexColorModel icm = new IndexColorModel(
                bitsPerPixel, 1 << bitsPerPixel,
                r, g, b);
        if (bitsPerPixel > 4) {
            image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_INDEXED, icm);
        } else {
            image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY, icm);
        }
        this.bitsPerPixel = bitsPerPixel;
        // Counted in bytes for 8 bits and in bits otherwise: width 10 at 2 bits gives 24.
        this.rowStride = bitsPerPixel == 8 ? width : ((width * bitsPerPixel + 7) / 8) * 8;
        this.mask = (1 << bitsPerPixel) - 1;
        this.data = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
    }

    @Override
    public final void setPixel(final int x, final int y, final int index) {
        try {
            final int pos, value, bpos;
            if (bitsPerPixel == 8) {
                pos = y * rowStride + x;
                data[pos] = (byte) index;
                return;
            }
            value = index & mask;
            pos = y * rowStride + x * bitsPerPixel;

            bpos = pos >> 3;

            final int bit = pos & 7;
            final int block = data[bpos] & 255;

            int p = 8 - bit - bitsPerPixel;

            if (p >= 0) {

                final int mask = ~(0xFFFFFF00 | (this.mask << p));
                data[bpos] = (byte) ((value << p) | (block & mask));
            } else {
                // value spans two bytes
                int block2 = block << 8 | (data[(bpos + 1)] & 255);

                // When a field crosses a byte boundary, block2 holds both bytes as 16 bits and p
                // is recomputed from 16. Example at 3 bits per pixel, x=2: pos=6, bit=6, the first
                // p is -1, then p=7, so the value fills bits 9 to 7 across the two bytes.
                p = 16 - bit - bitsPerPixel;

                final int mask = ~(0xFFFF0000 | (this.mask << p));
                block2 = (value << p) | (block2 & mask);

                data[bpos] = (byte) (block2 >> 8);
                data[(bpos + 1)] = (byte) block2;
            }
        } catch (final Exception e) {
            // Errors such as coordinates out of range are logged and the pixel is skipped, so
            // callers get no exception.
            ErrorLog.log(e, e.getMessage());
        }
    }

    @Override
    public final BufferedImage toImage() {
        return image;
    }

    @Override
    public final void setData(final byte[] data) {
        System.arraycopy(data, 0, this.data, 0, data.length);
    }
}
