package org.jpedal.utils;

/**
 * Reads numbers straight from the bytes of a PDF file or content stream, without making
 * Strings. Ranges are given as a start index and an exclusive end index.
 */
public final class NumberParser {

    /**
     * Index n holds 10 to the power n; toFloat uses no index above 9.
     */
    private static final float[] POWERS = {1f, 1e1f, 1e2f, 1e3f, 1e4f, 1e5f, 1e6f, 1e7f, 1e8f, 1e9f, 1e10f, 1e11f};

    private NumberParser() {
    }

    /**
     * Reads an unsigned number whose digits are already located: intLength digits from start,
     * and the fractional part from the dot at index dot, where fracLength counts the dot and the
     * digits after it (0 when there is no dot).
     */
    public static float toFloat(final byte[] data, final int start, final int dot, final int intLength, final int fracLength) {
        int intValue = 0;
        for (int i = 0; i < intLength; i++) {
            intValue = intValue * 10 + data[start + i] - '0';
        }
        int fraction = 0;
        // fracLength counts the dot, so ".25" (fracLength 3) has 2 digits. Digits past the ninth
        // are ignored.
        final int fracDigits = Math.min(Math.max(fracLength - 1, 0), 9);
        for (int i = 1; i <= fracDigits; i++) {
            fraction = fraction * 10 + data[dot + i] - '0';
        }
        // Example: "12.25" with intLength 2 and fracLength 3 gives 12 + 25 / 100 = 12.25.
        return intValue + fraction / POWERS[fracDigits];
    }

    /**
     * Reads a decimal number such as -12.5, .5 or +3 from data[start..end). Repeated minus
     * signs count as one; reading stops at the first byte that is not part of a number.
     */
    public static float parseFloat(final int start, final int end, final byte[] data) {
        int i = start;
        boolean negative = false;
        // Any run of signs with at least one minus is negative, so "--5" and "+-5" both read as
        // -5.
        while (i < end && (data[i] == '-' || data[i] == '+')) {
            negative |= data[i] == '-';
            i++;
        }
        double value = 0;
        while (i < end && data[i] >= '0' && data[i] <= '9') {
            // Digits build up in a double, which holds more precision than the float it is cast to
            // at the end.
            value = value * 10 + data[i] - '0';
            i++;
        }
        if (i < end && data[i] == '.') {
            i++;
            double scale = 0.1;
            while (i < end && data[i] >= '0' && data[i] <= '9') {
                // Example: ".5" gives 0.5. An empty range or one with no digits gives 0.
                value += (data[i] - '0') * scale;
                scale /= 10;
                i++;
            }
        }
        return (float) (negative ? -value : value);
    }

    /** Reads a signed integer from data[start..end); a fractional part is dropped. */
    public static int parseInt(final int start, final int end, final byte[] data) {
        int i = start;
        boolean negative = false;
        while (i < end && (data[i] == '-' || data[i] == '+')) {
            negative |= data[i] == '-';
            i++;
        }
        int value = 0;
        while (i < end && data[i] >= '0' && data[i] <= '9') {
            value = value * 10 + data[i] - '0';
            i++;
        }
        // Reading stops at the dot, so "3.9" gives 3, not 4. An empty range gives 0.
        return negative ? -value : value;
    }
}
