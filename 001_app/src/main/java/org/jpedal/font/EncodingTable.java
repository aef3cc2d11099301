package org.jpedal.font;

import java.io.ByteArrayInputStream;
import java.io.IOException;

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

    /**
     * @param name   name of a predefined CMap, used when stream is null
     * @param stream an embedded CMap, or null
     */
    public EncodingTable(final String name, final byte[] stream) throws IOException {
        if (stream != null) {
            cmap = new CMapParser().parse(new RandomAccessReadBuffer(stream));
        } else if (name == null || name.startsWith("Identity")) {
            cmap = null;
        } else {
            cmap = new CMapParser().parsePredefined(name);
        }
        vertical = cmap == null ? name != null && name.endsWith("-V") : cmap.getWMode() == 1;
        for (int code = 0; code < 65536; code++) {
            glyphIndex[code] = cmap == null ? code : cmap.toCID(code, code > 255 || !isCodeComplete(code, 1) ? 2 : 1);
        }
    }

    /**
     * @return whether the code, of length bytes, is a whole char code
     */
    public boolean isCodeComplete(final int code, final int length) {
        if (cmap == null) {
            return length >= 2;
        }
        if (length >= 4) {
            return true;
        }
        final byte[] bytes = new byte[length + 3];
        for (int i = 0; i < length; i++) {
            bytes[i] = (byte) (code >> 8 * (length - 1 - i));
        }
        return readLength(bytes, 0) <= length;
    }

    /**
     * @return the number of bytes of the char code that starts at offset
     */
    public int readLength(final byte[] data, final int offset) {
        if (cmap == null) {
            return 2;
        }
        final ByteArrayInputStream in = new ByteArrayInputStream(data, offset, data.length - offset);
        try {
            cmap.readCode(in);
        } catch (final IOException e) {
            return 1;
        }
        return Math.max(1, data.length - offset - in.available());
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
