package org.jpedal.parser.text;

import org.jpedal.clip.RenderTarget;
import org.jpedal.font.FontBase;
import org.jpedal.parser.RenderState;

/**
 * Decodes escape sequences in text, such as backslash-escaped characters in
 * strings.
 */
final class EscapeDecoder {

    /**
     * Decode the escape sequence that follows {@code ptr} in the given byte array.
     * Returns the (possibly advanced) pointer.
     */
    static int decodeEscape(int ptr, byte[] raw, TextState tds, FontBase glyphs,
                            int length, RenderState gs, RenderTarget cp) {
        // On entry ptr is the backslash; this moves it to the first escaped byte, and the previous
        // char is saved before the current one is overwritten.
        ptr++;
        tds.setPreviousChar(tds.getCurrentChar());
        int thisChar;
        // Octal needs three readable bytes from ptr, so a digit escape within the last two bytes
        // before length falls to the literal branch; Character.isDigit also accepts 8 and 9, which
        // parseNumber skips.
        if (length > ptr + 2 && Character.isDigit((char) raw[ptr])) {

            int noDigits = 1;
            if (Character.isDigit((char) raw[ptr + 1])) {
                noDigits++;
                if (Character.isDigit((char) raw[ptr + 2])) {
                    noDigits++;
                }
            }
            // Example: \101 gives 1·64 + 0·8 + 1 = 65, and ptr advances two to the last digit; the
            // mask keeps \777 (511) to 255.
            thisChar = ParseUtil.parseNumber(ptr, noDigits, 8, raw) & 0xff;
            // Advance the pointer past the digits
            ptr += noDigits - 1;
            tds.setCurrentChar((char) thisChar);
            tds.setCharCode(thisChar);
            tds.setCurrentText(glyphs.getUnicodeValue(thisChar));
            if (gs.isOpaque())
                tds.setPreviousChar(glyphs.lookupCharValue(tds.getCurrentText(), thisChar));

            // A decoded code 92 is stored as 'x' in the current char, while the char code set
            // above keeps 92.
            if (tds.getCurrentChar() == '\\') {
                tds.setCurrentChar('x');
            }
        } else {
            thisChar = raw[ptr] & 0xff;
            tds.setCurrentChar((char) thisChar);
            if (tds.getCurrentChar() == 'u') {
                // 4-digit hex unicode escape
                thisChar = ParseUtil.parseNumber(ptr + 1, 4, 16, raw);
                // Leaves ptr on the fourth hex digit.
                ptr += 4;
                tds.setCurrentText(glyphs.getUnicodeValue(thisChar));
                if (gs.isOpaque())
                    tds.setPreviousChar(glyphs.lookupCharValue(tds.getCurrentText(), thisChar));
            } else {
                switch (tds.getCurrentChar()) {
                    case 'n':
                        thisChar = 10;
                        tds.setCurrentChar('\n');
                        break;
                    case 'r':
                        thisChar = 13;
                        tds.setCurrentChar('\r');
                        break;
                    case 'f':
                        thisChar = 12;
                        tds.setCurrentChar('\f');
                        break;
                    case 't':
                        thisChar = 9;
                        tds.setCurrentChar('\t');
                        break;
                    case 'b':
                        thisChar = 8;
                        tds.setCurrentChar('\b');
                        break;
                    default:
                        break;
                }

                tds.setCurrentText(glyphs.getUnicodeValue(thisChar));
                if (gs.isOpaque())
                    tds.setPreviousChar(glyphs.lookupCharValue(tds.getCurrentText(), thisChar));
                // For a non-empty Unicode mapping the current char becomes the mapping's first
                // char, so the font mapping overrides the letter set by the switch.
                if (!tds.getCurrentText().isEmpty())
                    tds.setCurrentChar(tds.getCurrentText().charAt(0));
            }

            tds.setCharCode(thisChar);
        }

        // Runs on every path, after the state updates.
        glyphs.reset();

        return ptr;
    }
}
