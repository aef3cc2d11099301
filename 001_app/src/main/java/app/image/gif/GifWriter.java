/*
 * Encodes a BufferedImage as a single-frame GIF87a stream. Pixels are read row by row, reduced to
 * a palette by the quantizer and mapped to byte indices; then come the header, a fixed 256-entry
 * global colour table and one full-size image descriptor. The indices are LZW-compressed with
 * LzwDictionary, whose codes SubBlockWriter packs into length-prefixed sub-blocks, and a block
 * terminator and trailer close the data.
 */
package app.image.gif;

import app.image.AbstractImageWriter;
import app.image.Encoder;
import image.decode.PixelReader;
import app.image.format.option.EncoderParams;
import app.image.png.quantize.IndexMapper;
import app.image.png.quantize.PaletteQuantizer;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

public final class GifWriter extends AbstractImageWriter implements Encoder {

    public GifWriter(EncoderParams encoderParams) {
        new org.jpedal.PdfCore();
    }
    public GifWriter() {
        new org.jpedal.PdfCore();
    }

    @Override
    public void write(BufferedImage image, OutputStream out) throws IOException {
        final int width = image.getWidth(), height = image.getHeight();

        final int[] pixels = new int[width * height];
        final PixelReader unpackedPixels = getPixelReader(image);

        for (int pixelsWritten = 0, y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
                pixels[pixelsWritten++] = unpackedPixels.getPixel(x, y);

        final PaletteQuantizer quantizer = new PaletteQuantizer();
        // The palette must hold at least 768 bytes, three per colour for 256 colours, since
        // exactly that many are written as the colour table.
        final byte[] palette = quantizer.quantize(pixels, width, height);
        final byte[] indexedPixels = IndexMapper.mapToIndices(palette, pixels, width, height);

        // Write GIF format details
        final String signature = "GIF87a";
        for (int i = 0; i < signature.length(); i++) out.write((byte) signature.charAt(i));

        writeGIFHeader(out, height, width);

        // Packed field: global colour table flag, colour resolution and table size
        out.write((byte) ((bitsFor(256) - 1) & 7 | 0x80 | 0x70));
        out.write(0); // Background colour index
        out.write(0); // Pixel aspect ratio

        // Write palette
        out.write(palette, 0, 768);
        // The descriptor places the image at (0, 0) at full size with packed byte 0: no local
        // table and no interlacing.
        writeGIFDescriptor(out, width, height, ',');

        // Find smallest index that can fit the color palette
        int bitsPerPixel = bitsFor(256);
        // A minimum code size of 1 is raised to 2; with 256 colours the value is 8.
        if (bitsPerPixel == 1) bitsPerPixel++;
        out.write(bitsPerPixel);

        // With code size 8: clear code 256, end code 257, and codes start at 9 bits with mask 511.
        final int startingCodeSize = bitsPerPixel, clearCode = 1 << startingCodeSize, endCode = clearCode + 1;
        final short noCompressionCode = -1;
        int codeSize = startingCodeSize + 1, codeMask = (1 << codeSize) - 1;

        final SubBlockWriter output = new SubBlockWriter(out);
        final LzwDictionary lzw = new LzwDictionary();
        // -1 means no pending string; find with prefix -1 returns the pixel itself, so the first
        // pixel becomes the pending code.
        short code = noCompressionCode;

        lzw.reset(startingCodeSize);
        // The data opens with a clear code so the decoder starts from a fresh table.
        output.writeBits(clearCode, codeSize);

        for (int loc = 0; loc < indexedPixels.length; loc++) {
            final byte pixel = indexedPixels[loc];
            final short inDictionaryCode;
            if ((inDictionaryCode = lzw.find(code, pixel)) != noCompressionCode) { // Found a match in the dictionary
                code = inDictionaryCode;
            } else {
                // No match: emit the pending string's code at the current width, then learn
                // pending string plus pixel.
                output.writeBits(code, codeSize);

                // The width grows once a new code no longer fits: code 512 against mask 511 moves
                // to 10 bits. A full table returns 0xFFFF, pushing the width to 13, which sends a
                // 12-bit clear code and resets to 9 bits.
                if (lzw.add(code, pixel) > codeMask) {
                    if (++codeSize > 12) {
                        output.writeBits(clearCode, codeSize - 1);
                        // Clear dictionary
                        lzw.reset(startingCodeSize);
                        codeSize = startingCodeSize + 1;
                    }
                    codeMask = (1 << codeSize) - 1;
                }
                // The unmatched pixel starts the next string.
                code = (short) (pixel & 0xFF);
            }
        }

        // Write the final code
        if (code != noCompressionCode) output.writeBits(code, codeSize);
        // The end code follows the last pending code, and flush then writes any partly filled
        // sub-block.
        output.writeBits(endCode, codeSize);
        // Write the remaining code
        output.flush();

        // A zero-length sub-block closes the image data.
        out.write(0); // Block terminator

        // The trailer ';' goes through the descriptor routine, so nine zero bytes follow it.
        writeGIFDescriptor(out, 0, 0, ';');
        out.flush();
        // The caller's stream is closed here, so nothing more can be written to it.
        out.close();
    }

    private static void writeGIFHeader(OutputStream out, int height, int width) throws IOException {
        writeShort(out, width);
        writeShort(out, height);
    }

    private static void writeGIFDescriptor(OutputStream out, int width, int height, char type) throws IOException {
        out.write(type);
        writeShort(out, 0); // Start x
        writeShort(out, 0); // Start y
        writeShort(out, width);
        writeShort(out, height);
        out.write(0); // Packed info
    }

    //Returns number of bits per pixel
    private static byte bitsFor(int bitsRequired) {
        // Counts the bits of bitsRequired - 1, at least one: 256 checks 255 and gives 8, 2 gives
        // 1, and 0 gives 0.
        if (bitsRequired-- == 0) return 0;

        byte i = 1;
        while (0 != (bitsRequired >>= 1)) i++;

        return i;
    }

    private static void writeShort(final OutputStream out, final int value) throws IOException {
        // Little-endian 16-bit value, low byte first; higher bits are dropped.
        out.write(value & 0xff);
        out.write((value >> 8) & 0xff);
    }
}
