package org.jpedal.util;

import java.io.ByteArrayOutputStream;

/**
 * Searches raw PDF object bytes and decodes the bodies of PDF hex and literal strings.
 */
public final class ByteUtils {

    private static final byte[] STREAM = {'s', 't', 'r', 'e', 'a', 'm'};
    private static final byte[] END_STREAM = {'e', 'n', 'd', 's', 't', 'r', 'e', 'a', 'm'};

    private ByteUtils() {
    }

    /**
     * Index of the first "stream" keyword that is not the tail of "endstream", or -1. The caller
     * passes an empty array as the second argument; it takes no part in the search.
     */
    public static int indexOfStream(final byte[] data, final byte[] emptyArray) {
        for (int i = indexOf(data, STREAM, 0, data.length); i != -1; i = indexOf(data, STREAM, i + 1, data.length)) {
            // A match preceded by "end" is the tail of "endstream" and is skipped; a match in the
            // first three bytes cannot be one.
            if (i < 3 || data[i - 3] != 'e' || data[i - 2] != 'n' || data[i - 1] != 'd') {
                return i;
            }
        }
        return -1;
    }

    /** Index of the first "endstream" keyword, or -1 (the empty array is as in indexOfStream). */
    public static int indexOfEndStream(final byte[] data, final byte[] emptyArray) {
        return indexOf(data, END_STREAM, 0, data.length);
    }

    /** Whether data holds pattern at pos. */
    public static boolean startsWith(final byte[] data, final int pos, final byte[] pattern) {
        // A negative or out-of-range position gives false rather than an exception.
        if (pos < 0 || pos + pattern.length > data.length) {
            return false;
        }
        for (int i = 0; i < pattern.length; i++) {
            if (data[pos + i] != pattern[i]) {
                return false;
            }
        }
        return true;
    }

    /** Index of the first pattern in data that starts at or after from and ends by to, or -1. */
    public static int indexOf(final byte[] data, final byte[] pattern, final int from, final int to) {
        // The pattern must end at or before to, so to is exclusive. Example: 10 bytes, a 6-byte
        // pattern and to 10: the last start tried is 4.
        for (int i = Math.max(0, from); i + pattern.length <= to; i++) {
            if (startsWith(data, i, pattern)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Decodes the body of a hex string (without its angle brackets): white space is skipped,
     * and a final odd digit counts as if followed by 0.
     */
    public static byte[] decodeHexString(final byte[] hex) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream(hex.length / 2 + 1);
        int high = -1;
        for (final byte b : hex) {
            // Both cases of a to f are accepted; every other byte, white space included, is
            // skipped.
            final int digit = Character.digit(b, 16);
            if (digit < 0) {
                continue;
            }
            if (high < 0) {
                high = digit;
            } else {
                out.write((high << 4) | digit);
                high = -1;
            }
        }
        // Example: "A1B" gives 0xA1, then 0xB0.
        if (high >= 0) {
            out.write(high << 4);
        }
        return out.toByteArray();
    }

    /**
     * Decodes the body of a literal string (without its outer parentheses): the escapes \n \r
     * \t \b \f \( \) \\ and \ddd (1 to 3 octal digits), a backslash before a line end joins the
     * lines, an unknown escape keeps the character, and a CR or CRLF line end becomes LF.
     */
    public static byte[] decodeLiteralString(final byte[] text) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream(text.length);
        final int len = text.length;
        int i = 0;
        while (i < len) {
            // Bytes from 128 up are negative here; write keeps the low eight bits, so they come
            // out unchanged.
            int b = text[i++];
            if (b == '\r') {
                if (i < len && text[i] == '\n') {
                    i++;
                }
                b = '\n';
            } else if (b == '\\' && i < len) {
                b = text[i++];
                switch (b) {
                    case 'n': b = '\n'; break;
                    // An escaped r gives CR, while a raw CR becomes LF.
                    case 'r': b = '\r'; break;
                    case 't': b = '\t'; break;
                    case 'b': b = '\b'; break;
                    case 'f': b = '\f'; break;
                    case '\r':
                        if (i < len && text[i] == '\n') {
                            i++;
                        }
                        continue;
                    case '\n':
                        continue;
                    default:
                        if (b >= '0' && b <= '7') {
                            int value = b - '0';
                            // At most three octal digits; a fourth stays as text. Example: \1234
                            // gives 0123 = 83, then '4'. Values over 255 keep their low eight
                            // bits.
                            for (int n = 1; n < 3 && i < len && text[i] >= '0' && text[i] <= '7'; n++) {
                                value = value * 8 + text[i++] - '0';
                            }
                            b = value;
                        }
                }
            }
            out.write(b);
        }
        return out.toByteArray();
    }
}
