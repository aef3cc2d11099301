/*
 * Parses a small in-memory PDF through ObjectList and DecoderBase and checks how each kind of
 * dictionary value is read: names with # escapes, literal strings with escapes and nested
 * parentheses, odd-length hex strings, text strings with a byte order mark, signed numbers,
 * booleans, null, arrays, and nested or referenced dictionaries. It also checks which PdfObject
 * subclass a sub-dictionary becomes, streams read through an indirect or a wrong /Length, data
 * given directly with setUnresolvedData, a missing object, and a dictionary that breaks partway.
 */
package org.jpedal.codec;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;

import org.jpedal.io.ObjectList;
import org.jpedal.model.objects.PdfKeyPairIterator;
import org.jpedal.objects.pdf.PdfArray;
import org.jpedal.pdf.objects.PdfObject;
import org.junit.jupiter.api.Test;

class DecoderBaseTest {

    /**
     * Object 6 holds the length 5 for the stream of object 5, while object 7 declares /Length 99
     * for a 3-byte stream.
     */
    static final String PDF = "%PDF-1.7\n"
            + "1 0 obj\n<< /Type /Catalog /Pages 2 0 R >>\nendobj\n"
            + "2 0 obj\n<< /Type /Pages /Kids [3 0 R] /Count 1 /MediaBox [0 0 612 792] >>\nendobj\n"
            + "3 0 obj\n<</Type/Page/Parent 2 0 R/Resources<</Font<</F1 4 0 R>>>>/Contents 5 0 R"
            + "/Nm /A#20B/Str (a\\(b\\)\\n\\101 (c))/Hex <48656C6C6F7>/Neg -.5/Big +12/Ok true/No null"
            + "/Arr[1 2.5/X(s)[3]<</K 1>>4 0 R]/Tx <FEFF00E9>>>\nendobj\n"
            + "4 0 obj\n<< /Type /Font /BaseFont /Helvetica >>\nendobj\n"
            + "5 0 obj\n<< /Length 6 0 R >>\nstream\nBT ET\nendstream\nendobj\n"
            + "6 0 obj\n5\nendobj\n"
            + "7 0 obj\n<< /Length 99 >>\nstream\nq Q\nendstream\nendobj\n";

    /**
     * ISO-8859-1 turns each character into one byte of the same value, so the bytes match the text
     * exactly.
     */
    static ObjectList reader() {
        return new ObjectList(PDF.getBytes(StandardCharsets.ISO_8859_1));
    }

    /**
     * Dictionary entries are looked up by the int id of their key name.
     */
    private static int id(final String name) {
        return org.jpedal.model.objects.PdfTypes.keyId(name);
    }

    @Test
    void readsEveryKindOfValue() {
        final PdfObject page = new PdfObject("3 0 R");
        reader().readObject(page);

        assertEquals(540096309, page.getConstant(id("Type")));
        // #20 is the hex escape for a space, so /A#20B reads as "A B".
        assertEquals("A B", page.getName(id("Nm")));
        // \( and \) give literal parentheses, \n a newline and the octal \101 = 65 = 'A', while
        // the balanced (c) stays part of the string.
        assertEquals("a(b)\nA (c)", page.getStringValue(id("Str")));
        // 48656C6C6F7 has an odd number of digits, so the last 7 is padded to 0x70, 'p', giving
        // "Hellop".
        assertArrayEquals("Hellop".getBytes(StandardCharsets.ISO_8859_1), page.getByteArray(id("Hex")));
        // FEFF marks UTF-16 big-endian text, so 00E9 decodes as é.
        assertEquals("\u00e9", page.getTextValue(id("Tx")));
        // -.5 has no leading zero and +12 has a leading plus sign; both still parse.
        assertEquals(-0.5f, page.getFloatNumber(id("Neg")));
        assertEquals(12, page.getInt(id("Big")));
        assertTrue(page.getBoolean(id("Ok")));
        // A null value gives no dictionary, and reading it as an int gives -1.
        assertNull(page.getDictionary(id("No")));
        assertEquals(-1, page.getInt(id("No")));
        assertEquals("2 0 R", page.getStringValue(id("Parent")));

        final PdfArray array = page.getArray(id("Arr"));
        final StringBuilder items = new StringBuilder();
        while (array.hasMore()) {
            // nextString(true) returns each item in its source form: the name keeps its slash, the
            // string its parentheses, the sub-array and dictionary their brackets, and "4 0 R"
            // comes back as one item.
            items.append(array.nextString(true)).append('|');
        }
        assertEquals("1|2.5|/X|(s)|[3]|<</K 1>>|4 0 R|", items.toString());
    }

    @Test
    void resolvesNestedAndIndirectDictionaries() {
        final PdfObject page = new PdfObject("3 0 R");
        reader().readObject(page);

        // Resources and Font are direct nested dictionaries; their key pairs give the F1 value as
        // the unresolved text "4 0 R".
        final PdfObject fonts = page.getDictionary(id("Resources")).getDictionary(id("Font"));
        final PdfKeyPairIterator pairs = fonts.getKeyPairs();
        assertEquals("F1", pairs.getKey());
        assertEquals("4 0 R", pairs.getValueAsString());
        // getDictionary follows the reference 4 0 R to read the font's BaseFont.
        assertEquals("Helvetica", fonts.getDictionary(id("F1")).getName(id("BaseFont")));

        // Parent is resolved to object 2, whose Kids entries are kept as the raw bytes of each
        // reference.
        final PdfObject parent = page.getDictionary(id("Parent"));
        assertArrayEquals(new float[]{0, 0, 612, 792}, parent.getFloatArray(id("MediaBox")));
        assertEquals("3 0 R", new String(parent.getKeyArray(id("Kids"))[0], StandardCharsets.ISO_8859_1));
    }

    @Test
    void subDictionariesTakeTheClassTheFactoryPicksForTheirKey() {
        final PdfObject catalog = new PdfObject("1 0 R");
        reader().readObject(catalog);
        final PdfObject pages = catalog.getDictionary(id("Pages"));
        // The class depends on the key that holds the dictionary: /Pages becomes a PageObject,
        // while the page's /Parent stays a plain PdfObject.
        assertEquals(org.jpedal.pdf.objects.PageObject.class, pages.getClass());

        final PdfObject page = new PdfObject("3 0 R");
        reader().readObject(page);
        final PdfObject resources = page.getDictionary(id("Resources"));
        assertEquals(org.jpedal.n.d.ah.class, resources.getClass());
        assertEquals(org.jpedal.objects.dictionary.RefObject.class, resources.getDictionary(id("Font")).getClass());
        assertEquals(PdfObject.class, page.getDictionary(id("Parent")).getClass());
    }

    @Test
    void readsStreamsByTheirLengthOrTheirEnd() {
        final ObjectList reader = reader();
        final PdfObject content = new PdfObject("5 0 R");
        reader.readObject(content);
        // /Length is an indirect reference
        assertEquals("BT ET", new String(content.stream, StandardCharsets.ISO_8859_1));

        // a wrong /Length: the data ends at endstream
        final PdfObject broken = new PdfObject("7 0 R");
        reader.readObject(broken);
        // The data stops at endstream instead of running 99 bytes. Object 7 has no /Filter, and
        // the decoded stream equals the raw bytes.
        assertEquals("q Q", new String(broken.stream, StandardCharsets.ISO_8859_1));
        assertArrayEquals(broken.stream, broken.getDecodedStream());
    }

    @Test
    void directDataAndMissingObjects() {
        final PdfObject direct = new PdfObject("1 0 R");
        // With the bytes given directly, a DecoderBase built with null can parse them; size counts
        // the two keys, W and Index.
        direct.setUnresolvedData("<< /W [1 2 1] /Index [0 7] >>".getBytes(StandardCharsets.ISO_8859_1), -1);
        new DecoderBase(null).readObject(direct);
        assertArrayEquals(new int[]{1, 2, 1}, direct.getIntArray(id("W")));
        assertEquals(2, direct.size());

        final PdfObject missing = new PdfObject("40 0 R");
        // There is no object 40, so the object stays unresolved with no entries instead of an
        // exception being raised.
        reader().readObject(missing);
        assertFalse(missing.isResolved());
        assertEquals(0, missing.size());
    }

    @Test
    void malformedDictionaryKeepsTheEntriesBeforeTheFault() {
        final PdfObject obj = new PdfObject("1 0 R");
        // The string opened after /B never closes; /A 1, read before it, is still kept.
        obj.setUnresolvedData("<< /A 1 /B (unclosed >>".getBytes(StandardCharsets.ISO_8859_1), -1);
        new DecoderBase(null).readObject(obj);
        assertEquals(1, obj.getInt(id("A")));
    }
}
