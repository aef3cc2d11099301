/*
 * Checks the LZW dictionary after reset(8). A lone byte with prefix -1 must be found at its
 * unsigned value, and the first string added must get code 258 and be found again by the same
 * prefix and byte.
 */
package app.image.gif;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class LzwDictionaryTest {

    @Test
    void aSinglePixelIsItsOwnUnsignedCodeAndStringsFindTheirAddedCode() {
        final LzwDictionary lzw = new LzwDictionary();
        lzw.reset(8);
        // (byte) 200 is -56 as a Java byte, so find must mask the byte to give 200 rather than a
        // negative code.
        assertEquals(200, lzw.find((short) -1, (byte) 200));
        assertEquals(255, lzw.find((short) -1, (byte) 255));
        final int code = lzw.add((short) 200, (byte) 7);
        assertEquals(258, code);
        assertEquals(code, lzw.find((short) 200, (byte) 7));
        // The same prefix with a different byte was never added, so find gives -1.
        assertEquals(-1, lzw.find((short) 200, (byte) 8));
    }
}
