/*
 * Checks how PdfTypes hashes PDF names to int ids, comparing the results against fixed values, and
 * how it looks up names and key kinds from those ids. The helper id passes keyId the bytes after
 * the leading slash, the same way a parser meets a name inside a buffer.
 */
package org.jpedal.model.objects;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class PdfTypesTest {

    private static int id(final String name) {
        final byte[] data = ("/" + name).getBytes(StandardCharsets.ISO_8859_1);
        // Starting at 1 skips the slash, and the length leaves it out.
        return PdfTypes.keyId(1, data.length - 1, data);
    }

    @Test
    void keyIdReproducesTheConstantsOfTheCode() {
        assertEquals(2004251818, id("Resources"));
        assertEquals(608780341, id("Type"));
        assertEquals(1110793845, id("Parent"));
        assertEquals(1026635598, id("Image"));
        assertEquals(4864, id("C0"));
        assertEquals(30, id("N"));
        assertEquals(6691, id("JS"));
        // the sum wraps past the int range
        assertEquals(-1432117598, id("EmbeddedFiles"));
        assertEquals(-1938465939, id("ExtGState"));
    }

    @Test
    void namesAndKindsOfKeys() {
        assertEquals("Pages", PdfTypes.typeName(825701731));
        // An id with no known name comes back as Unknown rather than null.
        assertEquals("Unknown", PdfTypes.typeName(12345));
        assertEquals(14, PdfTypes.keyTypeOf(id("Kids"), 540096309));
        assertEquals(10, PdfTypes.keyTypeOf(id("MediaBox"), 540096309));
        // A key with no kind in that dictionary type gives -1.
        assertEquals(-1, PdfTypes.keyTypeOf(id("stream"), 540096309));
        // the fonts of a resource dictionary are references to dictionaries
        assertEquals(1, PdfTypes.typeOfId(id("Font")));
    }
}
