package org.jpedal.decode;

import java.util.Arrays;

/**
 * Writes JPEG 2000 packet-header bits, most significant first. A byte after 0xFF carries only 7
 * bits, so no marker can appear in a header.
 */
public final class BitWriter {

    public byte[] buffer = new byte[64];
    /** bytes written, complete after flush */
    public int length;

    private int current;
    private int bitsLeft = 8;

    public void writeBit(final int bit) {
        // Bytes are emitted on the next bit, so flush can tell whether a byte is still open.
        if (bitsLeft == 0) {
            emit();
        }
        current = current << 1 | (bit & 1);
        bitsLeft--;
    }

    public void writeBits(final int value, final int count) {
        for (int i = count - 1; i >= 0; i--) {
            // writeBit keeps only the low bit: writeBits(5, 3) writes 1, 0, 1.
            writeBit(value >> i);
        }
    }

    /**
     * pads the last byte with zeros; a header ending in 0xFF gets a 0 byte after it
     */
    public void flush() {
        // After 0xFF a fresh byte holds only 7 bits, so padding happens only if bits were written
        // into the current byte.
        if (bitsLeft < (last() == 0xFF ? 7 : 8)) {
            current <<= bitsLeft;
            bitsLeft = 0;
            emit();
        }
        // The trailing 0 keeps the header from ending in 0xFF.
        if (last() == 0xFF) {
            put(0);
        }
    }

    private void emit() {
        put(current);
        current = 0;
        // With its top bit 0, the next byte is at most 0x7F. 0xFF followed by it cannot form a
        // marker, which needs a value above 0x8F.
        bitsLeft = last() == 0xFF ? 7 : 8;
    }

    private int last() {
        return length == 0 ? 0 : buffer[length - 1] & 0xFF;
    }

    private void put(final int value) {
        if (length == buffer.length) {
            // Doubles the buffer when it is full.
            buffer = Arrays.copyOf(buffer, length * 2);
        }
        buffer[length++] = (byte) value;
    }
}
