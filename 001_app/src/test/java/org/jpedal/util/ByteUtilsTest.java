package org.jpedal.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class ByteUtilsTest {

    private static byte[] bytes(final String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    @Test
    void streamKeywordIsFoundButNotInsideEndstream() {
        final byte[] obj = bytes("1 0 obj <</Length 3>>\nstream\nabc\nendstream\nendobj");
        assertEquals(22, ByteUtils.indexOfStream(obj, new byte[0]));
        assertEquals(33, ByteUtils.indexOfEndStream(obj, new byte[0]));
        assertEquals(-1, ByteUtils.indexOfStream(bytes("x endstream"), new byte[0]));
        assertEquals(-1, ByteUtils.indexOfEndStream(bytes("stream"), new byte[0]));
    }

    @Test
    void hexStringSkipsWhiteSpaceAndPadsAnOddDigit() {
        assertArrayEquals(new byte[]{(byte) 0xAB, 0x12, 0x30}, ByteUtils.decodeHexString(bytes("ab 1\n2 3")));
    }

    @Test
    void literalStringDecodesEscapesOctalAndLineEnds() {
        assertArrayEquals(bytes("a(b)\\\n\t\u0053\u0001x9"), ByteUtils.decodeLiteralString(bytes("a\\(b\\)\\\\\\n\\t\\123\\1x\\9")));
        assertArrayEquals(bytes("ab\nc\nd"), ByteUtils.decodeLiteralString(bytes("a\\\r\nb\r\nc\rd")));
    }
}
