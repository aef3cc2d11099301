/*
 * Reads bit fields, most significant bit first, from a byte array; seek moves to a byte offset and
 * discards buffered bits.
 */
package image.decode;

public final class BitReader {
    private final byte[] data;

    private int position;

    private int bitBuffer;
    private int bitCount;

    public BitReader(final byte[] data) {
        this.data = data;
    }

    public final int readBits(final int n) {
        while (bitCount < n) {
            bitBuffer = (bitBuffer << 8) | (data[position++] & 0xFF);
            bitCount += 8;
        }
        bitCount -= n;
        // Example: with byte 0xB4, readBits(3) returns 5 and leaves 5 bits buffered.
        return (bitBuffer >>> bitCount) & ((1 << n) - 1);
    }

    public final void seek(final int pos) {
        this.position = pos;
        this.bitCount = this.bitBuffer = 0;
    }
}
