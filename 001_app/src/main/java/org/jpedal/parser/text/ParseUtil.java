package org.jpedal.parser.text;

import app.image.AbstractImageWriter;

import org.jpedal.model.TransformState;
import org.jpedal.utils.MatrixUtils;

/**
 * Static helpers for text parsing: matrix translation, numeric character codes, and whitespace
 * collapsing.
 */
public final class ParseUtil {

    /**
     * Three bits per octal digit, so at most six digits can be shifted in.
     */
    private static final int[] octalShifts = {0, 3, 6, 9, 12, 15};

    /**
     * Apply a translation to the transform state.
     *
     * @param vertical when false, the negated y value is also passed to the state.
     * @param e_filled translation in x
     * @param draw     translation in y
     * @param tmp      current transform state
     */
    public static void applyTranslation(boolean vertical, float e_filled, float draw, TransformState tmp) {
        // The translation is applied first. When vertical is false, the offset is then adjusted by
        // -draw.
        translateMatrix(e_filled, draw, tmp);

        if (!vertical)
            tmp.setLeading(-draw);
    }

    /**
     * Multiply a translation by (tx, ty) into the transform state's matrix.
     */
    public static void translateMatrix(float tx, float ty, TransformState tmp) {
        float[][] matrix = new float[3][3];
        // Starts again from the base matrix, so the result replaces any earlier translation
        // instead of adding to it.
        tmp.matrix = (tmp.getBaseMatrix());

        matrix[0][0] = 1;
        matrix[0][1] = 0;
        matrix[0][2] = 0;
        matrix[1][0] = 0;
        matrix[1][1] = 1;
        matrix[1][2] = 0;
        // The translation goes in the bottom row (row-vector form).
        matrix[2][0] = tx;
        matrix[2][1] = ty;
        matrix[2][2] = 1;


        tmp.matrix = (MatrixUtils.multiply(matrix, tmp.matrix));
        tmp.updateMatrix();
    }

    /**
     * parse character code value in hex or octal
     */
    static int parseNumber(int ptr, int noDigits, int radix, byte[] raw) {
        String digits;
        int charValue = 0;
        switch (radix) {
            case 16:
                charValue = AbstractImageWriter.parseHex(ptr, noDigits, raw);
                break;
            case 8:
                int octalPos = 0;
                // Walks the digits from right to left. Non-octal bytes are skipped and use no
                // shift slot, so "101" gives 1 + (0<<3) + (1<<6) = 65, while "18" gives 1.
                for (int i = 1; i < noDigits + 1; i++) {
                    int digit = raw[ptr + noDigits - i];
                    if ((digit < '0') || (digit > '7')) {
                        continue;
                    } else {
                        charValue += (digit - '0') << octalShifts[octalPos];
                        octalPos++;
                    }
                }
                break;
            // Integer.parseInt throws NumberFormatException if any byte is not a digit in this
            // radix.
            default: // any other radix
                StringBuilder strBuf = new StringBuilder(10);
                for (int i = 0; i < noDigits; i++)
                    strBuf.append((char) (raw[ptr + i]));

                digits = strBuf.toString();
                charValue = Integer.parseInt(digits, radix);

                break;
        }
        return charValue;
    }

    /**
     * Turn a raw byte array slice into a String with trailing whitespace removed
     * and runs of whitespace collapsed to a single space.
     */
    static String collapseWhitespace(int start, int end, byte[] raw) {
        // trim trailing whitespace
        while (raw[end] == ' ' || raw[end] == '\r' || raw[end] == '\n')
            end--;
        // end is inclusive. For "a  b \n", the trailing " \n" is trimmed and count is 4.
        int count = end - start + 1;
        // A whitespace byte that follows another whitespace byte counts once here. The array below
        // then holds exactly the chars written, e.g. 4 - 1 = 3 for "a b".
        int space_count = 0;

        // count how many duplicate spaces exist
        for (int x = 0; x < count; x++)
            if (x > 0 && (raw[start + x] == ' ' || raw[start + x] == '\r' || raw[start + x] == '\n') &&
                    (raw[start + x - 1] == ' ' || raw[start + x - 1] == '\r' || raw[start + x - 1] == '\n'))
                space_count++;

        // remove double spaces
        char[] chars = new char[(count - space_count)];
        boolean wasSpace = false;
        int pCount = 0;

        // copy the characters, writing each whitespace run as one space
        for (int x = 0; x < count; x++) {

            boolean isSpace = (raw[start + x] == ' ' || raw[start + x] == '\r' || raw[start + x] == '\n');
            // Keeps every non-space char and only the first char of each whitespace run. \r and \n
            // become ' '.
            if (!wasSpace || !isSpace) {
                if (isSpace)
                    chars[pCount] = (' ');
                else
                    chars[pCount] = ((char) raw[start + x]);

                pCount++;
            }
            wasSpace = isSpace;
        }
        return String.copyValueOf(chars);
    }
}
