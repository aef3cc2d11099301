/*
 * Tests NumberParser's range parsers over one shared buffer, each call taking a start index and an
 * exclusive end.
 */
package org.jpedal.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class NumberParserTest {

    /**
     * Index map: "-12.5" spans 1 to 6, "--3" 7 to 10, "+.25" 11 to 15, "7." 16 to 18 and "1234567"
     * 19 to 26.
     */
    private static final byte[] DATA = " -12.5 --3 +.25 7. 1234567 ".getBytes(StandardCharsets.ISO_8859_1);

    @Test
    void parseFloatReadsOnlyTheRangeUpToTheExclusiveEnd() {
        assertEquals(-12.5f, NumberParser.parseFloat(1, 6, DATA));
        assertEquals(-12f, NumberParser.parseFloat(1, 4, DATA));
        assertEquals(-3f, NumberParser.parseFloat(7, 10, DATA));
        assertEquals(0.25f, NumberParser.parseFloat(11, 15, DATA));
        assertEquals(7f, NumberParser.parseFloat(16, 18, DATA));
    }

    @Test
    void parseIntKeepsLargeValuesExact() {
        assertEquals(1234567, NumberParser.parseInt(19, 26, DATA));
        final byte[] big = "-16777217".getBytes(StandardCharsets.ISO_8859_1);
        // 16777217 is more than 2^24, the limit for exact whole numbers in a float, so this value
        // checks the int path.
        assertEquals(-16777217, NumberParser.parseInt(0, big.length, big));
    }
}
