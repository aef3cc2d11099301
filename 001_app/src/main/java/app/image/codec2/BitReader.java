package app.image.codec2;

/**
 * Reads big-endian bits from an RBSP, dropping the 0x03 emulation-prevention byte that follows two
 * zero bytes.
 */
final class BitReader {
    private int bitPos;
    private byte[] data;
    private int bitCount;
    private int prevByte1 = -1;
    private int prevByte2 = -1;
    private int bitBuffer;

    BitReader(byte[] data) {
        this.data = data;
    }

    final byte readByte() {
        return (byte) readBits(1);
    }

    /**
     * Callers must keep n at 24 or below, or the int buffer loses high bits before they are
     * consumed.
     */
    final int readBits(int n) {

        // Read enough total bits
        while (bitPos < n) {
            int b = this.data[this.bitCount++] & 0xFF;
            // After a skipped 0x03 the zero history is reset, so the byte after it never counts as
            // part of a new 00 00 pattern.
            if (this.prevByte2 == 0 && this.prevByte1 == 0 && b == 3) {
                b = this.data[this.bitCount++] & 0xFF;
                this.prevByte2 = -1;
                this.prevByte1 = -1;
            }
            this.prevByte2 = this.prevByte1;
            this.prevByte1 = b;
            this.bitBuffer = (this.bitBuffer << 8) | b;
            this.bitPos += 8;
        }

        // Consume requested bits
        this.bitPos -= n;
        // For example, bitPos 11 and n 3 takes bits 10 to 8 of the buffer, leaving 8 unread bits.
        return (this.bitBuffer >>> this.bitPos) & ((1 << n) - 1);
    }

    /**
     * Unsigned Exp-Golomb: with k leading zeros the value is the next k bits plus 2^k - 1, so
     * 00111 reads as 3 + 3 = 6.
     */
    final int readExpGolomb() {
        int leadingZeros = 0;
        while (readBits(1) == 0) {
            // More than 31 zeros cannot fit an int, so 0 is returned rather than overflowing.
            if (++leadingZeros > 31) {
                return 0;
            }
        }
        if (leadingZeros != 0) {
            return readBits(leadingZeros) + ((1 << leadingZeros) - 1);
        }
        return 0;
    }
}
