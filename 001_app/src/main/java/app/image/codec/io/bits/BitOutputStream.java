package app.image.codec.io.bits;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;

/** Writes values of a few bits each to a stream, most significant bit first. */
public final class BitOutputStream {

    private final OutputStream out;
    private int bits;
    private int count;

    public BitOutputStream(final OutputStream out) {
        this.out = out;
    }

    /** writes the low nBits of value */
    public void writeBits(final int value, final int nBits) {
        for (int i = nBits - 1; i >= 0; i--) {
            // value >> i & 1 takes bit i, so bits above nBits are ignored.
            bits = bits << 1 | (value >> i & 1);
            if (++count == 8) {
                put();
            }
        }
    }

    /** pads the last byte with zero bits and writes it */
    public void flushBits() {
        if (count > 0) {
            // Example count 3: the three bits move up five places to the top of the byte.
            bits <<= 8 - count;
            put();
        }
    }

    private void put() {
        try {
            out.write(bits);
        } catch (final IOException e) {
            // Unchecked, so writeBits and flushBits need no throws clause.
            throw new UncheckedIOException(e);
        }
        bits = 0;
        count = 0;
    }
}
