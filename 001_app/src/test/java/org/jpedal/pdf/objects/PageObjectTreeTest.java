/*
 * Reads a tiny PDF with ObjectList into PageObject instances and checks each one two ways.
 * keyFields finds by reflection the fields whose names PdfTypes knows as keys of the object's
 * type, with the kind of each. The typed getters must give the same values and store them into
 * those fields. Keys of the dictionary with no matching field land in the extra entries map
 * instead.
 */
package org.jpedal.pdf.objects;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

import org.jpedal.io.ObjectList;
import org.jpedal.model.objects.PdfTypes;
import org.junit.jupiter.api.Test;

/** The Objects Tree's view of a page object: its fields named after keys, read by the kind PdfTypes gives. */
class PageObjectTreeTest {

    /**
     * Object 5 is reached only through the Resources reference of object 2, which the first test
     * resolves.
     */
    private static final String PDF = "%PDF-1.4\n"
            + "2 0 obj\n<< /Type /Pages /Kids [3 0 R 4 0 R] /Count 2 /MediaBox [0 0 612 792] /Resources 5 0 R >>\nendobj\n"
            + "3 0 obj\n<< /Type /Page /Parent 2 0 R /Contents 6 0 R /Rotate 90 /PieceInfo 7 0 R >>\nendobj\n"
            + "5 0 obj\n<< /Font << /F1 8 0 R >> >>\nendobj\n";

    /** the fields of the class hierarchy that the tree shows, by name, with their kind of value */
    private static Map<String, Integer> keyFields(final PdfObject obj) {
        final Map<String, Integer> kinds = new TreeMap<>();
        // Walks from the concrete class up to, but not including, Object, so fields declared on
        // superclasses count too; a name seen again higher up overwrites the earlier entry.
        for (Class<?> c = obj.getClass(); c != Object.class; c = c.getSuperclass()) {
            for (final Field f : c.getDeclaredFields()) {
                final byte[] name = f.getName().getBytes(StandardCharsets.ISO_8859_1);
                // keyTypeOf gives -1 when the field name is not a key of this object's type, so
                // such fields drop out, as do names that isHidden rejects.
                final int kind = PdfTypes.keyTypeOf(PdfTypes.keyId(0, name.length, name), obj.getObjectType());
                if (!PdfTypes.isHidden(f.getName()) && kind != -1) {
                    kinds.put(f.getName(), kind);
                }
            }
        }
        return kinds;
    }

    @Test
    void pagesNodeShowsItsKeysByKind() {
        final ObjectList reader = new ObjectList(PDF.getBytes(StandardCharsets.ISO_8859_1));
        final PdfObject pages = new PageObject("2 0 R");
        reader.readObject(pages);

        final Map<String, Integer> kinds = keyFields(pages);
        assertEquals(14, kinds.get("Kids"));
        assertEquals(1, kinds.get("Resources"));
        assertEquals(10, kinds.get("MediaBox"));
        assertEquals(6, kinds.get("Count"));
        assertEquals(3, kinds.get("Type"));
        assertFalse(kinds.containsKey("stream"));

        final int kids = PdfTypes.keyId("Kids");
        // Kids holds two references and reads back as an array of two entries; Count reads back as
        // the integer 2.
        assertEquals(2, pages.getKeyArray(kids).length);
        assertEquals(2, pages.getInt(PdfTypes.keyId("Count")));
        assertEquals("Pages", PdfTypes.typeName(pages.getConstant(PdfTypes.keyId("Type"))));
        // Resources is the reference 5 0 R; getDictionary resolves it to object 5, whose Font
        // entry is itself a dictionary.
        final PdfObject resources = pages.getDictionary(PdfTypes.keyId("Resources"));
        assertNotNull(resources.getDictionary(PdfTypes.keyId("Font")));
        // the getters set the fields that the tree reads by reflection
        assertEquals(612f, pages.getFloatArray(PdfTypes.keyId("MediaBox"))[2]);
        // The same instance, not an equal one: the getter stored what it read into the public
        // Resources field.
        assertTrue(resources == ((PageObject) pages).Resources);
    }

    @Test
    void pageKeysWithoutFieldsAreExtraEntries() {
        final ObjectList reader = new ObjectList(PDF.getBytes(StandardCharsets.ISO_8859_1));
        final PdfObject page = new PageObject("3 0 R");
        reader.readObject(page);

        final Map<String, String> extra = new TreeMap<>();
        page.getExtraEntries().forEach((k, v) -> extra.put(new String(k, StandardCharsets.ISO_8859_1),
                new String(v, StandardCharsets.ISO_8859_1)));
        // PieceInfo is the one key of object 3 that ends up here, kept as its raw text 7 0 R.
        assertEquals(Map.of("PieceInfo", "7 0 R"), extra);
        assertEquals(90, page.getInt(PdfTypes.keyId("Rotate")));
        // a single content stream reads as an array of one reference
        assertEquals("6 0 R", new String(page.getKeyArray(PdfTypes.keyId("Contents"))[0], StandardCharsets.ISO_8859_1));
        // The page dictionary has five keys, Type, Parent, Contents, Rotate and PieceInfo, so size
        // counts the extra entry along with those held in fields.
        assertEquals(5, page.size());
    }
}
