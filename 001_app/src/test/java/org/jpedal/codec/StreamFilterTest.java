/*
 * Checks PDF stream decoding: decode parses a dictionary, then DecoderBase.decodeStream applies
 * its filters. The tests cover each filter on a small known input, the end of hex data, a
 * two-filter chain with predictor parameters, truncated and empty Flate data, and FlateFilter
 * decoding a file in place. Text and bytes are converted as ISO-8859-1, which maps every byte to
 * one char, so byte values pass through strings unchanged.
 */
package org.jpedal.codec;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import app.image.codec3.DefaultPixelParams;

import org.jpedal.dct.FlateFilter;
import org.jpedal.pdf.objects.PdfObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StreamFilterTest {

    /**
     * readObject parses the dictionary text set here, so decodeStream can find the filter entries
     * and their parameters.
     */
    private static String decode(final String dictionary, final byte[] data) {
        final PdfObject obj = new PdfObject("1 0 R");
        obj.setUnresolvedData(dictionary.getBytes(StandardCharsets.ISO_8859_1), -1);
        new DecoderBase(null).readObject(obj);
        return new String(DecoderBase.decodeStream(obj, data), StandardCharsets.ISO_8859_1);
    }

    /**
     * Compresses with default settings; the buffer of input size plus 64 leaves room for these
     * small inputs, and copyOf trims it to the bytes deflate wrote.
     */
    private static byte[] deflate(final byte[] data) {
        final java.util.zip.Deflater deflater = new java.util.zip.Deflater();
        deflater.setInput(data);
        deflater.finish();
        final byte[] buffer = new byte[data.length + 64];
        return java.util.Arrays.copyOf(buffer, deflater.deflate(buffer));
    }

    private static byte[] bytes(final String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    @Test
    void eachFilterOnKnownData() {
        // the example of the PDF reference: "-----A---B" as LZW codes 45 258 258 65 259 66 257
        final byte[] lzw = {(byte) 0x80, 0x0B, 0x60, 0x50, 0x22, 0x0C, 0x0C, (byte) 0x85, 0x01};
        assertEquals("-----A---B", decode("<< /Filter /LZWDecode >>", lzw));
        // Spaces, a line break and mixed-case digits are all accepted, and > ends the data.
        assertEquals("Hello", decode("<< /Filter /AHx >>", bytes("48 65 6c6C6\nF>")));
        // Five ASCII85 characters make one 4-byte group, and ~> ends the data.
        assertEquals("Man ", decode("<< /Filter /ASCII85Decode >>", bytes("9jqo^~>")));
        // Length byte 2 copies the next 3 bytes, -3 repeats the next byte 1 - (-3) = 4 times, 0
        // copies one byte, and -128 ends the data.
        assertEquals("abcxxxxz", decode("<< /Filter /RunLengthDecode >>", new byte[]{2, 'a', 'b', 'c', -3, 'x', 0, 'z', -128}));
        // DCTDecode gives the data back unchanged here.
        assertEquals("raw", decode("<< /Filter /DCTDecode >>", bytes("raw")));
    }

    @Test
    void hexLastOddDigitIsFollowedByZeroAndTheEndMarkerEndsTheData() {
        // The line break after > is not read.
        assertEquals("Ap", decode("<< /Filter /AHx >>", bytes("41 7>\r\n"))); // 7 is 0x70
    }

    @Test
    void chainOfFiltersWithTheirParameters() {
        // Each row is filter byte 2 (Up) followed by two data bytes, matching Predictor 12 with
        // Columns 2; the null in DecodeParms leaves the hex filter without parameters.
        final byte[] deflated = deflate(new byte[]{2, 5, 6, 2, 1, 1});
        final StringBuilder hex = new StringBuilder();
        for (final byte b : deflated) {
            hex.append(String.format("%02x", b & 0xff));
        }
        // two PNG Up rows of two bytes: 5 6, then 1+5 1+6
        final String result = decode("<< /Filter [/ASCIIHexDecode /FlateDecode] /DecodeParms [null << /Predictor 12 /Columns 2 >>] >>",
                bytes(hex + ">"));
        assertArrayEquals(new byte[]{5, 6, 6, 7}, result.getBytes(StandardCharsets.ISO_8859_1));
    }

    @Test
    void corruptFlateDataGivesWhatWasInflated() {
        final String text = "a stream cut short, a stream cut short, a stream cut short";
        final byte[] deflated = deflate(bytes(text));
        // Dropping the last 6 bytes cuts off the checksum and the end of the compressed data; the
        // decoder must still give back a non-empty prefix. Empty input gives empty output.
        final String result = decode("<< /Filter /FlateDecode >>", java.util.Arrays.copyOf(deflated, deflated.length - 6));
        assertTrue(text.startsWith(result) && !result.isEmpty(), result);
        assertEquals("", decode("<< /Filter /FlateDecode >>", new byte[0]));
    }

    @Test
    void fileFilteredInPlaceHoldsTheDecodedData(@TempDir final Path dir) throws Exception {
        final Path file = dir.resolve("stream.bin");
        Files.write(file, deflate(bytes("Hello")));
        // processFile writes the inflated bytes back over the same file.
        new FlateFilter(new DefaultPixelParams()).processFile(file.toString());
        assertEquals("Hello", new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1));
    }
}
