package org.jpedal.font;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.fontbox.cmap.CMap;
import org.apache.fontbox.cmap.CMapParser;
import org.apache.pdfbox.io.RandomAccessReadBuffer;

/**
 * The /Encoding CMap of a composite font: how many bytes make a char code, the CID of each code (glyphIndex)
 * and the unicode value of each CID (unicodeValues, from the font's ToUnicode map). Identity-H and Identity-V
 * are two-byte codes equal to their CIDs; other predefined CMaps and embedded ones are read by FontBox.
 */
public final class EncodingTable {

    /** CID of each code below 65536 */
    public final int[] glyphIndex = new int[65536];

    /** unicode value of each CID below 65536, 0 where none is known */
    public final int[] unicodeValues = new int[65536];

    /** null for Identity-H and Identity-V */
    private final CMap cmap;

    /** writing mode: vertical */
    public final boolean vertical;

    /** the code space ranges: low and high bytes of each */
    private final List<byte[][]> ranges = new ArrayList<>();

    /**
     * @param name   name of a predefined CMap, used when stream is null
     * @param stream an embedded CMap, or null
     */
    public EncodingTable(final String name, final byte[] stream) throws IOException {
        if (stream != null) {
            cmap = new CMapParser().parse(new RandomAccessReadBuffer(stream));
            readRanges(stream);
        } else if (name == null || name.startsWith("Identity")) {
            cmap = null;
        } else {
            cmap = new CMapParser().parsePredefined(name);
            readRanges(readPredefined(name));
        }
        vertical = cmap == null ? name != null && name.endsWith("-V") : cmap.getWMode() == 1;
        for (int code = 0; code < 65536; code++) {
            glyphIndex[code] = cmap == null ? code : cmap.toCID(code, code > 255 || !isCodeComplete(code, 1) ? 2 : 1);
        }
    }

    /** the text of a predefined CMap FontBox ships */
    private static byte[] readPredefined(final String name) throws IOException {
        try (InputStream in = CMapParser.class.getResourceAsStream("/org/apache/fontbox/cmap/" + name)) {
            return in == null ? new byte[0] : in.readAllBytes();
        }
    }

    /** the hex strings of each begincodespacerange block, in pairs, and those of a CMap it uses */
    private void readRanges(final byte[] data) throws IOException {
        final String text = new String(data, StandardCharsets.ISO_8859_1);
        final Matcher used = Pattern.compile("/(\\S+)\\s+usecmap").matcher(text);
        if (used.find()) {
            readRanges(readPredefined(used.group(1)));
        }
        final Matcher block = Pattern.compile("begincodespacerange(.*?)endcodespacerange", Pattern.DOTALL).matcher(text);
        while (block.find()) {
            final Matcher hex = Pattern.compile("<([0-9a-fA-F\\s]*)>").matcher(block.group(1));
            while (hex.find()) {
                final byte[] low = toBytes(hex.group(1));
                if (hex.find()) {
                    final byte[] high = toBytes(hex.group(1));
                    if (low.length == high.length && low.length > 0) {
                        ranges.add(new byte[][]{low, high});
                    }
                }
            }
        }
    }

    private static byte[] toBytes(final String hex) {
        final String digits = hex.replaceAll("\\s", "");
        final byte[] bytes = new byte[digits.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /** whether length bytes at offset lie in a code space range of that length */
    private boolean matches(final byte[] data, final int offset, final int length) {
        for (final byte[][] range : ranges) {
            if (range[0].length != length || offset + length > data.length) {
                continue;
            }
            boolean inside = true;
            for (int i = 0; i < length && inside; i++) {
                final int b = data[offset + i] & 255;
                inside = b >= (range[0][i] & 255) && b <= (range[1][i] & 255);
            }
            if (inside) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return whether the code, of length bytes, is a whole char code
     */
    public boolean isCodeComplete(final int code, final int length) {
        if (cmap == null || ranges.isEmpty()) {
            return length >= 2;
        }
        final byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            bytes[i] = (byte) (code >> 8 * (length - 1 - i));
        }
        return length >= 4 || matches(bytes, 0, length);
    }

    /**
     * @return the number of bytes of the char code that starts at offset
     */
    public int readLength(final byte[] data, final int offset) {
        if (cmap == null || ranges.isEmpty()) {
            return 2;
        }
        for (int length = 1; length <= 4; length++) {
            if (matches(data, offset, length)) {
                return length;
            }
        }
        // no range holds it: take as many bytes as the shortest range
        int shortest = 4;
        for (final byte[][] range : ranges) {
            shortest = Math.min(shortest, range[0].length);
        }
        return shortest;
    }

    /**
     * @return the CID of a code of length bytes
     */
    public int toCID(final int code, final int length) {
        if (cmap == null) {
            return code;
        }
        return code < 65536 && length <= 2 && (length == 2 || code > 255 || isCodeComplete(code, 1))
                ? glyphIndex[code] : cmap.toCID(code, length);
    }

    /**
     * Takes the unicode values of the CIDs from a ToUnicode map (which maps codes).
     */
    public void setUnicodeMap(final CMap toUnicode) {
        for (int code = 0; code < 65536; code++) {
            final String text = toUnicode.toUnicode(code, code > 255 ? 2 : isCodeComplete(code, 1) ? 1 : 2);
            if (text != null && !text.isEmpty()) {
                unicodeValues[glyphIndex[code]] = text.charAt(0);
            }
        }
    }
}
