/*
 * Packs 1, 2 or 4 bit gray levels into the byte array behind a TYPE_BYTE_BINARY image, most
 * significant bits first within each byte. The constructor picks black and white for 1 bit and an
 * evenly spaced gray palette for 2 and 4 bits. It also derives the row stride and value mask that
 * setPixel uses to find and overwrite the bits of one pixel. setData copies already packed rows
 * straight into the same array.
 */
package image.decode;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.IndexColorModel;

public final class PackedIndexBuffer implements PixelBuffer {
    private final byte[] data;
    private final int bitsPerPixel;
    private final int rowStride;
    private final int mask;

    private BufferedImage image;

    public PackedIndexBuffer(
            final int width,
            final int height,
            final int bitsPerPixel
    ) {
        // Any other bitsPerPixel matches no case and leaves image and data null, so setPixel and
        // setData then throw NullPointerException.
        switch (bitsPerPixel) {
            case 1:
                image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY);
                break;
            case 2: {
                // bitsPerPixel = 2. 2^2 = 4 different shades of gray
                final byte[] grays = {(byte) 0, (byte) 85, (byte) 170, (byte) 255};
                final IndexColorModel colorModel = new IndexColorModel(2, 4, grays, grays, grays);
                image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY, colorModel);
                break;
            }
            case 4: {
                // bitsPerPixel = 4. 2^4 = 16 different shades of gray
                final byte[] grays = {(byte) 0, (byte) 17, (byte) 34, (byte) 51, (byte) 68, (byte) 85, (byte) 102, (byte) 119, (byte) 136, (byte) 153, (byte) 170, (byte) 187, (byte) 204, (byte) 221, (byte) 238, (byte) 255};
                final IndexColorModel colorModel = new IndexColorModel(4, 16, grays, grays, grays);
                image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY, colorModel);
                break;
            }
        }
        this.bitsPerPixel = bitsPerPixel;
        // Row width in bits rounded up to a multiple of 8, for example 10 pixels of 2 bits (20 bits)
        // becomes 24, so every row starts on a byte boundary.
        this.rowStride = (width * bitsPerPixel + 7) >> 3 << 3;
        // 1 for 1 bit, 3 for 2 bits, 15 for 4 bits.
        this.mask = (1 << bitsPerPixel) - 1;
        this.data = image != null ? ((DataBufferByte) image.getRaster().getDataBuffer()).getData() : null;
    }

    @Override
    public final void setPixel(final int x, final int y, final int index) {
        final int value = index & mask;
        // pos counts bits from the start of the array, since rowStride is in bits. Example at 2
        // bits per pixel, x=5, y=0: pos=10, bpos=1, bit=2, p=4, so the value lands in bits 5 and 4
        // of byte 1.
        final int pos = y * rowStride + x * bitsPerPixel;
        final int bpos = pos >> 3;
        final int bit = pos & 7;
        final int block = data[bpos] & 255;
        final int p = 8 - bit - bitsPerPixel;
        // Keeps every bit of the byte except the slot at p, and 0xFFFFFF00 keeps the result within
        // 8 bits. Because 1, 2 and 4 divide 8, a pixel never crosses a byte boundary and p is
        // never negative.
        final int mask = ~(0xFFFFFF00 | (this.mask << p));
        data[bpos] = (byte) ((value << p) | (block & mask));
    }

    @Override
    public final BufferedImage toImage() {
        return image;
    }

    @Override
    public final void setData(final byte[] data) {
        // data must already be packed in this row layout and be no longer than the array of the
        // raster; otherwise arraycopy throws.
        System.arraycopy(data, 0, this.data, 0, data.length);
    }
}
