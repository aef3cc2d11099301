package webp.encoder;

/**
 * VP8 boolean entropy encoder: each bit is coded with the probability (out of 256) that it is 0.
 */
final class BoolEncoder {

    private final ByteOutput out;
    private int range = 255;
    private int bottom;
    private int bitCount = 24;

    BoolEncoder(final ByteOutput out) {
        this.out = out;
    }

    void write(final int prob, final int bit) {
        // With range 128..255 and prob 0..255, split is at least 1 and less than range. Bit 1
        // takes the upper part.
        final int split = 1 + (((range - 1) * prob) >> 8);
        if (bit != 0) {
            bottom += split;
            range -= split;
        } else {
            range = split;
        }
        // Renormalizes until range is back in 128..255.
        while (range < 128) {
            range <<= 1;
            // A set top bit must be carried into already written bytes before it is shifted out.
            if ((bottom & (1 << 31)) != 0) {
                addOneToOutput();
            }
            bottom <<= 1;
            // After the first 24 shifts, and every 8 after that, the top byte is complete.
            if (--bitCount == 0) {
                out.writeByte((byte) (bottom >>> 24));
                bottom &= (1 << 24) - 1;
                bitCount = 8;
            }
        }
    }

    /** writes out the remaining bits, padded to four bytes */
    void flush() {
        int c = bitCount;
        int v = bottom;
        // A carry pending in the unwritten bits is propagated first.
        if ((v & (1 << (32 - c))) != 0) {
            addOneToOutput();
        }
        v <<= c & 7;
        c >>= 3;
        while (--c >= 0) {
            v <<= 8;
        }
        for (int i = 0; i < 4; i++) {
            out.writeByte((byte) (v >>> 24));
            v <<= 8;
        }
    }

    /** carries into the bytes already written */
    private void addOneToOutput() {
        // At least one byte must have been written. The carry turns trailing 255s into 0s and
        // increments the byte before them.
        int i = out.position() - 1;
        while (out.buffer[i] == (byte) 255) {
            out.buffer[i--] = 0;
        }
        out.buffer[i]++;
    }
}
