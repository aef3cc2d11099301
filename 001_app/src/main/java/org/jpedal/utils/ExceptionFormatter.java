package org.jpedal.utils;

import java.nio.charset.StandardCharsets;

/**
 * Turns exceptions, byte strings and PDF text strings into text, and text back into bytes.
 */
public final class ExceptionFormatter {

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /** PDFDocEncoding of the bytes 0x80 to 0xA0 (0x9F is undefined); the rest matches Latin-1 apart from 0x18-0x1F. */
    private static final String PDF_DOC_HIGH = "\u2022\u2020\u2021\u2026\u2014\u2013\u0192\u2044\u2039\u203a\u2212\u2030\u201e\u201c\u201d\u2018"
            + "\u2019\u201a\u2122\ufb01\ufb02\u0141\u0152\u0160\u0178\u017d\u0131\u0142\u0153\u0161\u017e\ufffd\u20ac";
    private static final String PDF_DOC_LOW = "\u02d8\u02c7\u02c6\u02d9\u02dd\u02db\u02da\u02dc";

    private ExceptionFormatter() {
    }

    /** The exception's class and message, followed by those of its causes. */
    public static String format(final Throwable e) {
        // A null exception gives the text "null".
        final StringBuilder text = new StringBuilder(String.valueOf(e));
        // Stops where getCause returns the same exception, which would otherwise repeat forever.
        for (Throwable cause = e == null ? null : e.getCause(); cause != null && cause != cause.getCause(); cause = cause.getCause()) {
            text.append(" caused by ").append(cause);
        }
        return text.toString();
    }

    /** Two upper-case hex digits per byte, no separators. */
    public static String toHexString(final byte[] data) {
        final StringBuilder hex = new StringBuilder(data.length * 2);
        for (final byte b : data) {
            // The shift keeps the sign, so the mask keeps only the high four bits: byte 0xAB (-85)
            // gives A, then B.
            hex.append(HEX_DIGITS[(b >> 4) & 15]).append(HEX_DIGITS[b & 15]);
        }
        return hex.toString();
    }

    /**
     * Decodes the bytes of a PDF string: as a text string (UTF-16BE or UTF-8 with their byte
     * order mark, else PDFDocEncoding) when isTextString, else one character per byte.
     * Without keepReturns, line ends and tabs become spaces.
     */
    public static String bytesToText(final byte[] data, final boolean keepReturns, final boolean isTextString) {
        final String text;
        final int len = data.length;
        if (!isTextString) {
            // Latin-1 maps each byte to the char of the same value, so the length is kept.
            text = new String(data, StandardCharsets.ISO_8859_1);
        } else if (len >= 2 && (data[0] & 255) == 0xFE && (data[1] & 255) == 0xFF) {
            // The byte order mark is not part of the text.
            text = new String(data, 2, len - 2, StandardCharsets.UTF_16BE);
        } else if (len >= 3 && (data[0] & 255) == 0xEF && (data[1] & 255) == 0xBB && (data[2] & 255) == 0xBF) {
            text = new String(data, 3, len - 3, StandardCharsets.UTF_8);
        } else {
            final char[] chars = new char[len];
            for (int i = 0; i < len; i++) {
                final int b = data[i] & 255;
                // Byte 0x80 takes the first character of PDF_DOC_HIGH and 0xA0 its 33rd and last.
                // Bytes 0x18 to 0x1F index the eight characters of PDF_DOC_LOW the same way.
                if (b >= 0x80 && b <= 0xA0) {
                    chars[i] = PDF_DOC_HIGH.charAt(b - 0x80);
                } else if (b >= 0x18 && b <= 0x1F) {
                    chars[i] = PDF_DOC_LOW.charAt(b - 0x18);
                } else {
                    chars[i] = (char) b;
                }
            }
            text = new String(chars);
        }
        // Each of these characters becomes one space, so "\r\n" becomes two spaces and the length
        // does not change.
        return keepReturns ? text : text.replace('\r', ' ').replace('\n', ' ').replace('\t', ' ');
    }

    /** Decodes a PDF text string (see bytesToText). */
    public static String toText(final byte[] data, final boolean keepReturns) {
        return bytesToText(data, keepReturns, true);
    }

    /**
     * The bytes of a String: one byte per character when every character fits in Latin-1, else
     * UTF-16BE behind its byte order mark, as a PDF text string holds it.
     */
    public static byte[] toBytes(final String text) {
        // The whole string is checked first: one character above 255 switches all of it to
        // UTF-16BE.
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) > 255) {
                // Characters outside the Basic Multilingual Plane are surrogate pairs and take
                // four bytes.
                final byte[] utf16 = text.getBytes(StandardCharsets.UTF_16BE);
                final byte[] result = new byte[utf16.length + 2];
                result[0] = (byte) 0xFE;
                result[1] = (byte) 0xFF;
                System.arraycopy(utf16, 0, result, 2, utf16.length);
                return result;
            }
        }
        // Every char here is 255 or less, so Latin-1 loses nothing.
        return text.getBytes(StandardCharsets.ISO_8859_1);
    }
}
