package org.jpedal.io;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.jpedal.codec.DecoderBase;
import org.jpedal.decode.PdfStreamScanner;
import org.jpedal.pdf.objects.PdfObject;

/**
 * The file reader: finds the objects of a PDF file and gives their bytes by reference.
 */
public class ObjectList {

    private static final byte[] ENDOBJ = "endobj".getBytes(StandardCharsets.ISO_8859_1);

    private final byte[] data;

    /** object number to {offset, generation} */
    private final Map<Integer, long[]> offsets = new HashMap<>();

    public ObjectList(final byte[] data) {
        this.data = data;
        scanObjects();
    }

    /** finds every "n g obj" in the file; a later definition of a number wins */
    private void scanObjects() {
        final int len = data.length;
        for (int i = 0; i + 3 <= len; i++) {
            if (data[i] != 'o' || data[i + 1] != 'b' || data[i + 2] != 'j'
                    || (i + 3 < len && !PdfStreamScanner.isWhitespace(data[i + 3]) && !PdfStreamScanner.isDelimiter(data[i + 3]))) {
                continue;
            }
            int pos = i - 1;
            final long[] numbers = new long[2];
            boolean found = true;
            for (int n = 1; n >= 0 && found; n--) {
                final int spaceEnd = pos;
                while (pos >= 0 && PdfStreamScanner.isWhitespace(data[pos])) {
                    pos--;
                }
                final int digitsEnd = pos;
                long value = 0;
                long scale = 1;
                while (pos >= 0 && data[pos] >= '0' && data[pos] <= '9') {
                    value += (data[pos--] - '0') * scale;
                    scale *= 10;
                }
                found = pos < digitsEnd && digitsEnd < spaceEnd;
                numbers[n] = value;
            }
            if (found && (pos < 0 || PdfStreamScanner.isWhitespace(data[pos]) || PdfStreamScanner.isDelimiter(data[pos]))) {
                offsets.put((int) numbers[0], new long[]{pos + 1, numbers[1]});
            }
        }
    }

    /** the raw bytes of the object from "n g obj" through "endobj", or null */
    public byte[] readObjectBytes(final String ref) {
        final byte[] refBytes = ref.getBytes(StandardCharsets.ISO_8859_1);
        final int start = PdfStreamScanner.skipSpaces(refBytes, 0);
        if (start >= refBytes.length || refBytes[start] < '0' || refBytes[start] > '9') {
            return null;
        }
        final long[] entry = offsets.get(PdfStreamScanner.readIntegers(refBytes, start)[0]);
        if (entry == null) {
            return null;
        }
        final int offset = (int) entry[0];
        int end = indexOf(ENDOBJ, offset);
        end = end < 0 ? data.length : end + ENDOBJ.length;
        return Arrays.copyOfRange(data, offset, end);
    }

    private int indexOf(final byte[] word, final int from) {
        outer:
        for (int i = from; i + word.length <= data.length; i++) {
            for (int j = 0; j < word.length; j++) {
                if (data[i + j] != word[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** reads the object its reference names into it */
    public void readObject(final PdfObject obj) {
        new DecoderBase(this).readObject(obj);
    }

    /** whether the object is held in an object stream */
    public boolean isStored(final int objectNumber) {
        return false;
    }
}
