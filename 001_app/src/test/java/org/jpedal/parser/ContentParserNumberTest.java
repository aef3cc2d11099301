/*
 * Checks how ContentParser reads number operands: arrays are split into floats, and single values
 * keep their sign and fraction. parseOne reads just the first token of a string; each input has
 * whitespace after its number.
 */
package org.jpedal.parser;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** Operand numbers as the content-stream parser reads them through NumberParser. */
class ContentParserNumberTest {

    private static ContentParser parseOne(final String operand) {
        final ContentParser parser = new ContentParser(operand.getBytes(StandardCharsets.ISO_8859_1), null);
        // Starting at offset 0 with an operator count of 0 reads only the first operand.
        parser.nextToken(0, 0);
        return parser;
    }

    @Test
    void arrayOperandsAreSplitIntoNumbers() {
        assertArrayEquals(new float[]{1, 2.5f, -3}, parseOne("[1 2.5 -3] ").getFloatArray());
        assertArrayEquals(new float[]{0.5f, 10}, parseOne("[ .5 10]\n").getFloatArray());
        // an empty array written with a space: the operands after it are not read into it
        assertArrayEquals(new float[0], parseOne("[ ] 0 d").getFloatArray());
    }

    @Test
    void singleOperandsKeepSignAndFraction() {
        assertEquals(-12.375f, parseOne("-12.375 ").getFloat(0));
        assertEquals(7f, parseOne("7 ").getFloat(0));
        // A leading plus is accepted, also before a bare fraction.
        assertEquals(0.25f, parseOne("+.25 ").getFloat(0));
        assertEquals(12.5f, parseOne("+12.5 ").getFloat(0));
        assertEquals(12, parseOne("+12 ").getInt());
        // The input has more digits than a float holds, so 12.1234567891 comes back within 1e-5 of
        // 12.123457.
        assertEquals(12.123457f, parseOne("12.1234567891 ").getFloat(0), 1e-5f);
    }
}
