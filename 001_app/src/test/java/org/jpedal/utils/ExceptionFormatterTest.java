/*
 * Checks the static helpers of ExceptionFormatter: hex output of bytes, decoding text bytes either
 * by a UTF-16 byte order mark or by a single-byte table, the reverse conversion, and the one-line
 * form of an exception with its cause.
 */
package org.jpedal.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ExceptionFormatterTest {

    @Test
    void toHexStringWritesTwoDigitsPerByteWithoutSeparators() {
        // Each byte becomes two uppercase digits, so 0 gives 00, 15 gives 0F, 0xA0 gives A0 and -1
        // gives FF.
        assertEquals("000FA0FF", ExceptionFormatter.toHexString(new byte[]{0, 15, (byte) 0xA0, -1}));
    }

    @Test
    void textStringsDecodeByByteOrderMarkOrPdfDocEncoding() {
        // FE FF selects UTF-16BE, so the pairs 00 41 and 20 AC decode to 'A' and the euro sign.
        assertEquals("A\u20ac", ExceptionFormatter.toText(new byte[]{(byte) 0xFE, (byte) 0xFF, 0, 'A', 0x20, (byte) 0xAC}, true));
        assertEquals("\u2022 \u00e9", ExceptionFormatter.toText(new byte[]{(byte) 0x80, ' ', (byte) 0xE9}, true));
        // With the flag false, the newline is expected to come out as a space.
        assertEquals("a b", ExceptionFormatter.toText(new byte[]{'a', '\n', 'b'}, false));
        // With these flag values 0x80 maps straight to U+0080 and not to the bullet of the table
        // decoding above.
        assertEquals("\u0080", ExceptionFormatter.bytesToText(new byte[]{(byte) 0x80}, true, false));
    }

    @Test
    void toBytesRoundTripsThroughToText() {
        assertArrayEquals(new byte[]{'1', '2', ' ', '0', ' ', 'R'}, ExceptionFormatter.toBytes("12 0 R"));
        final String wide = "Fl\u00e4che \u4e2d";
        // Characters beyond one byte must come back unchanged through toText.
        assertEquals(wide, ExceptionFormatter.toText(ExceptionFormatter.toBytes(wide), true));
    }

    @Test
    void formatNamesTheExceptionAndItsCause() {
        final Exception e = new IllegalStateException("outer", new java.io.IOException("inner"));
        assertEquals("java.lang.IllegalStateException: outer caused by java.io.IOException: inner", ExceptionFormatter.format(e));
    }
}
