package org.jpedal.decode;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.jpedal.io.ObjectList;
import org.jpedal.pdf.objects.PdfObject;

/**
 * Reads the value at a position of an object's data (a name, string, number, dictionary or reference) into
 * the object under a key, as written; the object's getters parse it when asked.
 */
public final class StringParser {

    private StringParser() {
    }

    /** stores the value at ptr under key and returns the position after it */
    public static int read(final PdfObject obj, final int ptr, final byte[] data, final int key, final ObjectList reader) {
        // A reference to another object is stored whole: end is one past index ref[2]. Any other
        // value runs to the end of its token.
        final int start = PdfStreamScanner.skipSpaces(data, ptr);
        final int[] ref = PdfStreamScanner.readRef(data, start);
        final int end = ref != null ? ref[2] + 1 : PdfStreamScanner.skipToken(data, start);
        // An object keeps the reader it already has. The one passed in is used only when none is
        // set.
        if (obj.getObjectReader() == null) {
            obj.setObjectReader(reader);
        }
        // Clamped so that a token running to the end of data is copied as it stands. copyOfRange
        // would pad it with zeros.
        obj.setRawValue(key, Arrays.copyOfRange(data, start, Math.min(end, data.length)));
        return end;
    }

    /** as read, but a dictionary reached through a reference (ref other than obj's own) is stored as that reference */
    public static int read(final PdfObject obj, final String ref, final int ptr, final byte[] data, final int key, final ObjectList reader) {
        final int end = read(obj, ptr, data, key, reader);
        // When ref is obj's own reference, the bytes just read stay. Otherwise they are replaced
        // by the text of ref.
        if (ref != null && !ref.equals(obj.getObjectRef())) {
            obj.setRawValue(key, ref.getBytes(StandardCharsets.ISO_8859_1));
        }
        return end;
    }
}
