/*
 * Checks three array readers against one small in-memory file. An int array is read from inline
 * text and then through a reference. A byte-array reader keeps a reference to a stream as a single
 * element, and a reference parser collects mixed values.
 */
package org.jpedal.decode;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;

import org.jpedal.io.ObjectList;
import org.jpedal.pdf.objects.PdfObject;
import org.junit.jupiter.api.Test;

class ArrayObjectTest {

    /**
     * Object 9 is the plain array [1 2 1] that is reached through a reference, and object 5 is an
     * empty stream, so a reference to it is not an array.
     */
    private static final byte[] PDF = ("%PDF-1.4\n9 0 obj\n[1 2 1]\nendobj\n"
            + "5 0 obj\n<< /Length 0 >>\nstream\n\nendstream\nendobj\n").getBytes(StandardCharsets.ISO_8859_1);

    private static byte[] bytes(final String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    @Test
    void intArrayDirectAndHeldInAnotherObject() {
        final ObjectList reader = new ObjectList(PDF);
        final PdfObject obj = new PdfObject("1 0 R");

        final byte[] direct = bytes("/W [ 4 0 2 ] /Size 3");
        // Reading starts at index 3, the '[', and returns 12, the index just past the closing ']'
        // at 11, which leaves the following /Size for the caller.
        assertEquals(12, new IntArrayObject(reader, 3, direct).readArray(obj, 39));
        assertArrayEquals(new int[]{4, 0, 2}, obj.getIntArray(39));

        // Starting at 0 on a reference, the reader reads object 9 and stores its array under the
        // same key, replacing the 4 0 2 read above.
        new IntArrayObject(reader, 0, bytes("9 0 R")).readArray(obj, 39);
        assertArrayEquals(new int[]{1, 2, 1}, obj.getIntArray(39));
    }

    @Test
    void referenceToAStreamIsTheOneElement() {
        final PdfObject page = new PdfObject("3 0 R");
        // A reference to a stream is not expanded, so the key array holds the reference text
        // itself as its only entry.
        new ByteArrayObject(new ObjectList(PDF), 0, bytes("5 0 R")).readArray(page, 1216184967);
        assertEquals(1, page.getKeyArray(1216184967).length);
        assertEquals("5 0 R", new String(page.getKeyArray(1216184967)[0], StandardCharsets.ISO_8859_1));
    }

    @Test
    void collectsMixedValues() {
        // No reader is given and the reference stays as its text; each nested string, array and
        // dictionary counts as one value, which makes five in all.
        final ObjectRefParser parser = new ObjectRefParser(null, 0, bytes("[/XYZ 3 0 R (a b) [1 2] <</K 1>>]"));
        parser.readArray(new PdfObject("1 0 R"), -1);
        assertEquals(5, parser.getValues().size());
        assertEquals("3 0 R", new String(parser.getValues().get(1), StandardCharsets.ISO_8859_1));
        assertEquals("(a b)", new String(parser.getValues().get(2), StandardCharsets.ISO_8859_1));
    }
}
