package org.jpedal.decode;

/**
 * Byte-level helpers for reading PDF syntax: white space, comments, tokens, numbers and references.
 */
public final class PdfStreamScanner {

    private PdfStreamScanner() {
    }

    public static boolean isWhitespace(final byte b) {
        // PDF white space: space, LF, CR, tab, form feed and NUL.
        return b == 32 || b == 10 || b == 13 || b == 9 || b == 12 || b == 0;
    }

    public static boolean isSpace(final byte b) {
        return isWhitespace(b);
    }

    public static boolean isLineEnd(final byte b) {
        return b == 10 || b == 13;
    }

    public static boolean isDelimiter(final byte b) {
        // '%' counts as a delimiter because it starts a comment.
        return b == '(' || b == ')' || b == '<' || b == '>' || b == '[' || b == ']' || b == '{' || b == '}'
                || b == '/' || b == '%';
    }

    /** index of the first byte that is neither white space nor part of a comment; may be data.length */
    public static int skipSpaces(final byte[] data, final int start) {
        return skipSpaces(data, start, data.length);
    }

    /** as skipSpaces, stopping at end (0 or less: the end of the data) */
    public static int skipSpaces(final byte[] data, int pos, final int end) {
        // An end past the data is clamped to its length.
        final int limit = end <= 0 || end > data.length ? data.length : end;
        while (pos < limit) {
            if (data[pos] == '%') {
                // A comment counts as white space.
                pos = skipComment(data, pos);
            } else if (isWhitespace(data[pos])) {
                pos++;
            } else {
                break;
            }
        }
        return pos;
    }

    public static int skipSpace(final byte[] data, final int start) {
        return skipSpaces(data, start);
    }

    /** from a '%', the index after the end of the line */
    public static int skipComment(final byte[] data, int pos) {
        while (pos < data.length && !isLineEnd(data[pos])) {
            pos++;
        }
        // Every CR and LF that follows is consumed, so blank lines are skipped too.
        while (pos < data.length && isLineEnd(data[pos])) {
            pos++;
        }
        return pos;
    }

    /**
     * Index just after the token starting at pos: a whole dictionary, array, literal or hex string when pos
     * is on its opening bracket, or else a name, number or keyword.
     */
    public static int skipToken(final byte[] data, int pos) {
        final int len = data.length;
        if (pos >= len) {
            return len;
        }
        final byte b = data[pos];
        if (b == '(') {
            int level = 0;
            while (pos < len) {
                final byte c = data[pos];
                // A backslash escapes the next byte, so escaped parentheses leave the depth
                // unchanged.
                if (c == '\\') {
                    pos++;
                } else if (c == '(') {
                    level++;
                } else if (c == ')' && --level == 0) {
                    return pos + 1;
                }
                pos++;
            }
            // An unclosed string runs to the end of the data.
            return len;
        }
        // '<' without a second '<' is a hex string, which ends at the first '>'.
        if (b == '<' && pos + 1 < len && data[pos + 1] != '<') {
            while (pos < len && data[pos] != '>') {
                pos++;
            }
            return Math.min(len, pos + 1);
        }
        if (b == '<' || b == '[') {
            int level = 0;
            while (pos < len) {
                final byte c = data[pos];
                // Strings are skipped whole, so brackets inside them are not counted.
                if (c == '(' || (c == '<' && pos + 1 < len && data[pos + 1] != '<')) {
                    pos = skipToken(data, pos);
                    continue;
                }
                if (c == '%') {
                    pos = skipComment(data, pos);
                    continue;
                }
                // Arrays and dictionaries share one depth count.
                if (c == '[' || (c == '<' && pos + 1 < len && data[pos + 1] == '<')) {
                    level++;
                    pos += c == '[' ? 1 : 2;
                } else if (c == ']' || (c == '>' && pos + 1 < len && data[pos + 1] == '>')) {
                    level--;
                    pos += c == ']' ? 1 : 2;
                    if (level == 0) {
                        return pos;
                    }
                } else {
                    pos++;
                }
            }
            return len;
        }
        // A name includes its '/'. Any other non-delimiter runs until white space or a delimiter.
        if (b == '/' || !isDelimiter(b)) {
            pos++;
            while (pos < len && !isWhitespace(data[pos]) && !isDelimiter(data[pos])) {
                pos++;
            }
            return pos;
        }
        // Any other delimiter, such as ')' or '}', is a one-byte token.
        return pos + 1;
    }

    /** index of the first digit at or after pos, or data.length */
    public static int findStart(final byte[] data, int pos) {
        // Signs and points are skipped too: "-5" starts at the 5.
        while (pos < data.length && (data[pos] < '0' || data[pos] > '9')) {
            pos++;
        }
        return pos;
    }

    public static boolean isNumber(final byte[] data, final int pos) {
        if (pos >= data.length) {
            return false;
        }
        final byte b = data[pos];
        // Only the first byte is checked, so "-" or "." alone counts as a number.
        return (b >= '0' && b <= '9') || b == '-' || b == '+' || b == '.';
    }

    /** the two unsigned integers from pos on, such as "12 0" of "12 0 obj" */
    public static int[] readIntegers(final byte[] data, int pos) {
        final int[] values = new int[2];
        for (int i = 0; i < 2; i++) {
            pos = skipSpaces(data, pos);
            int value = 0;
            while (pos < data.length && data[pos] >= '0' && data[pos] <= '9') {
                value = value * 10 + data[pos++] - '0';
            }
            values[i] = value;
        }
        return values;
    }

    /** {object number, generation, index of the R} of a reference "n g R" at pos, or null */
    public static int[] readRef(final byte[] data, final int start) {
        // "12 0 R" at 0 gives {12, 0, 5}. Each number must be followed by white space, so "12 0R"
        // is not a reference.
        int pos = skipSpaces(data, start);
        final int[] ref = new int[3];
        for (int i = 0; i < 2; i++) {
            final int numStart = pos;
            int value = 0;
            while (pos < data.length && data[pos] >= '0' && data[pos] <= '9') {
                value = value * 10 + data[pos++] - '0';
            }
            if (pos == numStart || pos >= data.length || !isWhitespace(data[pos])) {
                return null;
            }
            ref[i] = value;
            pos = skipSpaces(data, pos);
        }
        // The R must be followed by white space, a delimiter or the end of data, so "12 0 RG" is
        // rejected.
        if (pos >= data.length || data[pos] != 'R'
                || (pos + 1 < data.length && !isWhitespace(data[pos + 1]) && !isDelimiter(data[pos + 1]))) {
            return null;
        }
        ref[2] = pos;
        return ref;
    }

    public static boolean isReference(final byte[] data, final int pos) {
        // null data gives false instead of an exception.
        return data != null && readRef(data, pos) != null;
    }

    public static boolean isRef(final byte[] data, final int pos) {
        return isReference(data, pos);
    }

    public static boolean isRefArray(final byte[] data, final int pos) {
        // No white space is skipped; pos must be on the '[' itself.
        return pos < data.length && data[pos] == '[';
    }

    public static boolean isInlineObject(final byte[] data, final int pos) {
        return pos + 1 < data.length && data[pos] == '<' && data[pos + 1] == '<';
    }

    /** whether the value at pos is a reference to an object rather than a direct array */
    public static boolean isStreamValue(final byte[] data, final int pos) {
        // White space and comments are skipped before the test.
        return isReference(data, skipSpaces(data, pos));
    }
}
