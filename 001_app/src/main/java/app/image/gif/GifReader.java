/*
 * Decodes the first image of a GIF, from bytes or a file, into an indexed BufferedImage the size
 * of the logical screen. The header and screen descriptor are read first, then the global colour
 * table; the block loop skips extensions and stray bytes until an image descriptor, whose optional
 * local table overwrites the shared r, g and b arrays. decodeLzw expands that image's codes into a
 * frame buffer, which is de-interlaced when flagged and then copied, clipped, onto the screen at
 * its offset. A trailer or the end of data before any image gives null.
 */
package app.image.gif;

import app.image.AbstractImageWriter;
import app.image.ImageDecoder;
import image.decode.DataReader;
import image.decode.LittleEndianReader;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.IndexColorModel;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public final class GifReader extends AbstractImageWriter implements ImageDecoder {

    @Override
    public BufferedImage decode(byte[] imgRaw) throws IOException {
        final DataReader buff = new LittleEndianReader(imgRaw);
        return decodeFrame(buff);
    }

    @Override
    public BufferedImage decode(File file) throws IOException {
        return decodeFrame(new LittleEndianReader(Files.readAllBytes(file.toPath())));
    }

    /**
     *
     * @param buff source of the GIF data
     * @return the first image, or null if there is none
     */
    private static BufferedImage decodeFrame(final DataReader buff) throws IOException {

        // The six bytes must spell GIF87a or GIF89a; anything else is rejected before more data is
        // read.
        byte[] gifHdr = new byte[6];
        buff.read(gifHdr);

        if (gifHdr[0] != 'G' || gifHdr[1] != 'I' || gifHdr[2] != 'F' || gifHdr[3] != '8' ||
                (gifHdr[4] != '7' & gifHdr[4] != '9') || gifHdr[5] != 'a') {
            throw new IOException("Invalid gif file format");
        }

        // Logical screen size; the product is checked as a long so the screen's pixel count fits
        // in an int.
        final int aWidth = buff.readShort();
        final int aHeight = buff.readShort();
        if (aWidth <= 0 || aHeight <= 0 || (long) aWidth * aHeight > Integer.MAX_VALUE) {
            throw new IOException("Invalid gif image size");
        }
        // Packed field: bit 7 flags a global colour table and the low three bits give its size.
        int aBits = buff.readByte();
        final int backgroundIndex = buff.readByte();
        final int aspect = buff.readByte();

        // The palette arrays are always 256 long so the colour model can declare 256 entries
        // whatever size table was read.
        final byte[] r = new byte[256], g = new byte[256], b = new byte[256];

        if (aBits >> 7 == 1) {
            // The entry count is 1 << ((aBits & 7) + 1) because + binds tighter than <<; low bits
            // 7 give 256 entries, low bits 1 give 4.
            for (int i = 0; i < (1 << (aBits & 0b111) + 1); i++) {
                r[i] = (byte) buff.readByte();
                g[i] = (byte) buff.readByte();
                b[i] = (byte) buff.readByte();
            }
        }

        boolean hasMoreImages = true;

        while (hasMoreImages) {
            // Other blocks can be ignored
            if (buff.getPosition() < buff.getLength()) {

                // Block introducer; a byte matching no case is passed over and the loop reads the
                // next one.
                final int type = buff.readByte();

                switch (type) {
                    case 0x2C -> {
                        // Image position and size within the screen, followed by its own packed
                        // field.
                        final int x = buff.readShort(), y = buff.readShort(), width = buff.readShort(), height = buff.readShort();

                        final int localBits = buff.readByte();

                        // 2 << n equals 1 << (n + 1), the same size rule as the global table.
                        final int l = 2 << (localBits & 0b111);

                        // A local colour table replaces the global one
                        if ((localBits & 0x80) != 0) {
                            // Storing the local packed byte in aBits makes the colour model use
                            // the local table's size; entries past the local table keep their
                            // global values.
                            aBits = localBits;
                            for (int i = 0; i < l; i++) {
                                r[i] = (byte) buff.readByte();
                                g[i] = (byte) buff.readByte();
                                b[i] = (byte) buff.readByte();
                            }
                        }

                        // (aBits & 7) + 1 gives 1 to 8 bits per index.
                        final IndexColorModel gifColors = new IndexColorModel((aBits & 0b111) + 1, 256, r, g, b);
                        // The image spans the whole screen and TYPE_BYTE_INDEXED keeps one byte
                        // per pixel, so the raster array is indexed row * aWidth + column.
                        final BufferedImage image = new BufferedImage(aWidth, aHeight, BufferedImage.TYPE_BYTE_INDEXED, gifColors);
                        final byte[] bytes = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();

                        // Same overflow guard as the screen size, here for this image's own frame
                        // buffer.
                        if ((long) width * height > Integer.MAX_VALUE) {
                            throw new IOException("Invalid gif image size");
                        }
                        final byte[] frame = new byte[width * height];
                        // Pixels arrive in stream order; interlaced rows are reordered next.
                        decodeLzw(buff, width, height, frame);
                        // interlaced rows come in four passes: from row 0 step 8, 4 step 8, 2 step 4, 1 step 2
                        if ((localBits & 0x40) != 0) {
                            final byte[] stored = frame.clone();
                            int row = 0;
                            for (int pass = 0; pass < 4; pass++) {
                                for (int line = new int[]{0, 4, 2, 1}[pass]; line < height; line += new int[]{8, 8, 4, 2}[pass]) {
                                    System.arraycopy(stored, row++ * width, frame, line * width, width);
                                }
                            }
                        }
                        // Clipping: copying stops at the screen's bottom edge, each row copies at
                        // most aWidth - x bytes, and an image starting at or past the right edge
                        // copies nothing.
                        for (int row = 0; row < height && y + row < aHeight && x < aWidth; row++) {
                            System.arraycopy(frame, row * width, bytes, (y + row) * aWidth + x, Math.min(width, aWidth - x));
                        }
                        // Only the first image is returned; later blocks are not read.
                        return image;
                    }

                    // Extension: skip the label byte, then skip each sub-block by its length byte
                    // until the zero-length terminator.
                    case 0x21 -> {
                        buff.skip(1);
                        int a;
                        do {
                            a = buff.readByte();
                            buff.skip(a);
                        } while (a != 0x00);
                    }
                    // The trailer ends the stream with no image found.
                    case 0x3b -> hasMoreImages = false;
                }
            } else {
                // Running out of data also ends the loop, leading to the null result.
                hasMoreImages = false;
            }
        }

        return null;
    }

    /**
     * Decodes GIF LZW data, read from length-prefixed sub-blocks, into exactly width * height
     * indices. Codes are packed low bits first; each is expanded by walking the prefix chain and
     * pushing suffix bytes onto a stack, which is popped one pixel per loop pass. Decoding stops
     * early on the end code, a code above the next free code, a zero-length sub-block or a full
     * table, and unfilled pixels are set to 0.
     */
    private static void decodeLzw(final DataReader buff, final int width, final int height, final byte[] bytes) throws IOException {
        final int bitSize = buff.readByte(), nbPixels = width * height;
        // Keeping the minimum code size within 0 to 11 keeps the clear code 1 << bitSize below the
        // 4096-entry table size.
        if (bitSize < 0 || bitSize > 11) {
            throw new IOException("Invalid gif LZW code size");
        }

        final int[] prefix = new int[4096];
        // The stack holds one expanded string pushed last byte first, so popping yields it in
        // order.
        final byte[] stack = new byte[4096 + 1];
        final byte[] buf = new byte[256];

        // For bitSize 8: clear code 256, end code 257, first free code 258, starting width 9 bits
        // with mask 511.
        final int cc = 1 << bitSize, eoi = cc + 1;
        int avail = cc + 2, oldCode = -1, bitsCode = bitSize + 1, mask = (1 << bitsCode) - 1;

        final byte[] suffix = new byte[4096];
        // Codes below the clear code stand for themselves as single bytes.
        for (int l = 0; l < cc; l++) suffix[l] = (byte) l;

        // available is the bit reservoir and bits its fill count; buf holds the current sub-block,
        // bufOff its next byte and bufELem the bytes left.
        int bufOff = 0, bufType, bufELem = 0, code, available = 0, bits = 0;
        int pixel = 0;

        for (int first = 0, top = 0; pixel < nbPixels; ) {
            // A new code is fetched only after the previous string has been fully popped.
            if (top == 0) {
                if (bits < bitsCode) {
                    // read the next data sub-block
                    if (bufELem == 0) {
                        // Sub-block length byte; the loop below reads that many bytes into buf,
                        // and since bufNum starts at 0 the position is left where it is.
                        bufType = buff.readByte();
                        int bufNum = 0;

                        if (bufType > 0) {
                            while (bufNum < bufType) {
                                int len = bufType - bufNum;
                                buff.setPosition(buff.getPosition() + bufNum);

                                for (int i = 0; i < len; i++) buf[i] = (byte) buff.readByte();
                                bufNum += len;
                            }
                        }
                        bufELem = bufNum;
                        // A zero-length sub-block ends the data, so decoding stops and the
                        // remaining pixels are cleared.
                        if (bufELem <= 0) break;
                        bufOff = 0;
                    }

                    // New bytes go above the bits already held, so codes come out low bits first.
                    available += (buf[bufOff] & 0xff) << bits;
                    bits += 8;
                    bufOff++;
                    bufELem--;
                    continue;
                }

                // Get the next code
                code = available & mask;
                available >>= bitsCode;
                bits -= bitsCode;

                // A code equal to avail is allowed through for the not-yet-defined case handled
                // below.
                if (code > avail || code == eoi) break;

                // Clear code: restore the start width and forget all learned codes.
                if (code == cc) {
                    // Reset
                    bitsCode = bitSize + 1;
                    mask = (1 << bitsCode) - 1;
                    avail = cc + 2;
                    oldCode = -1;
                    continue;
                }

                // The first code after a clear has no previous string to extend, so it is output
                // alone and adds no entry.
                if (oldCode == -1) {
                    stack[top++] = suffix[code];
                    first = code;
                    oldCode = code;
                    continue;
                }

                int inCode = code;
                // A code equal to the next free code means the previous string plus its own first
                // byte, so that byte is pushed now and the previous code is expanded.
                if (code == avail) {
                    stack[top++] = (byte) first;
                    code = oldCode;
                }

                // Walk back through prefixes, pushing each suffix, until a single-byte root is
                // reached.
                while (code > cc) {
                    stack[top++] = suffix[code];
                    code = prefix[code];
                }

                first = suffix[code] & 0xff;

                // Table full: stop rather than write past the 4096 entries.
                if (avail >= 4096) break;

                // The new entry is the previous string plus the current string's first byte, which
                // is also pushed to complete the current string.
                prefix[avail] = oldCode;
                suffix[avail] = (byte) first;
                stack[top++] = (byte) first;
                avail++;

                // When avail reaches the next power of two the width grows by one: avail 512 with
                // mask 511 gives width 10 and mask 1023; it stays at 12 bits from avail 4096.
                if ((avail & mask) == 0 && avail < 4096) {
                    bitsCode++;
                    mask += avail;
                }
                // Keep the code as received, not the one rewritten for the code == avail case.
                oldCode = inCode;
            }

            // Pop the next pixel off the stack
            top--;
            // Each outer pass emits one pixel, so a string of n bytes takes n passes.
            bytes[pixel++] = stack[top];
        }

        // Clear the pixels the data did not reach
        while (pixel < nbPixels) bytes[pixel++] = 0;
    }
}
