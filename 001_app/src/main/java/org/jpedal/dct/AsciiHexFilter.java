/*
 * Decodes hexadecimal text into bytes, two digits per byte. Input ends at '>' or at the end of the
 * input. transformBytes works on an array with helpers from AbstractImageWriter, and
 * transformStreams works on a stream character by character. When the digit count is odd, the
 * final digit is padded with a zero.
 */
package org.jpedal.dct;

import app.image.AbstractImageWriter;
import app.image.codec3.Codec;
import app.image.codec3.CodecParams;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.Map;

public final class AsciiHexFilter extends Codec {

    public AsciiHexFilter(final CodecParams params) { super(params); }

    @Override
    public final byte[] transformBytes(final byte[] data) {

        int m = 0;
        // m marks the end of the data: the first '>' or the array length.
        while (m < data.length && data[m] != '>') { m++; }

        // Two digits make one byte, so (m + 1) >> 1 bytes are enough for m characters.
        final org.jpedal.utils.ByteArrayBuilder output = new org.jpedal.utils.ByteArrayBuilder((m + 1) >> 1);

        int l = skipWhitespace(data, 0);
        while (l < m) {
            final int max = AbstractImageWriter.countHexBytes(l, data, 2);
            // The parsed value is shifted left 4 bits when the counted group runs past m.
            output.append(AbstractImageWriter.parseHex(l, max, data) << (l + max > m ? 4 : 0));

            // Stops when no digits were counted, so l always advances.
            if (max == 0) { break; }
            l = skipWhitespace(data, l + max);
        }
        return output.toByteArray();
    }


    private static int skipWhitespace(final byte[] data, int l) {
        final int m = data.length;
        // Skips line feed, carriage return, space and tab.
        while (l < m && (data[l] == 10 || data[l] == 13 || data[l] == 32 || data[l] == 9)) { l++; }
        return l;
    }


    @Override
    public final void transformStreams(final BufferedInputStream input, BufferedOutputStream buf, final String path, final Map cache) {

        this.cache = cache;

        try {
            char ch;

            StringBuilder hex = new StringBuilder();
            // Only as many characters as available() reports are examined.
            int cc = input.available();

            /* hex digits waiting in hex */
            int digits = 0;

            for (int aa = 0; aa < cc; aa++) {
                ch = (char) input.read();

                /* ignore line ends */
                while (ch == '\n') { ch = (char) input.read(); }

                // Other characters, including the 0xFFFF that a -1 end of stream becomes, are
                // skipped.
                if (((ch >= '0') && (ch <= '9')) || ((ch >= 'a') && (ch <= 'f')) || ((ch >= 'A') && (ch <= 'F'))) {

                    hex.append(ch);

                    if (digits == 1) {
                        int newByte = Integer.valueOf(hex.toString(), 16);
                        buf.write(newByte);
                        hex = new StringBuilder();

                        digits = 0;
                    } else {
                        digits++;
                    }
                }
                if (ch == '>') { break; }
            }
            /* if left with single digit tack on 0 for padding */
            if (digits == 1) {
                hex.append('0');
                buf.write(Integer.valueOf(hex.toString(), 16));
            }
        } catch (final IOException e) {
            // The exception is logged, not rethrown, and bytes already written to buf stay there.
            org.jpedal.utils.ErrorLog.log("IO exception in ASCIIHex " + e);
        }
    }
}
