/*
 * Packs bits least-significant first into a ByteStore. Whole bytes are emitted lazily on the next
 * write, so finish must run last.
 */
package webp.encoder;

import image.decode.ByteStore;

final class BitWriter {
    final ByteStore out = new ByteStore();
    private int bitBuffer;
    private int bitCount;

    final void writeBits(int value, int bitCount) {
        this.flushBytes();
        this.bitBuffer |= value << this.bitCount;
        this.bitCount += bitCount;
    }

    final void writeCandidate(Candidate candidate) {
        int offset = candidate.cost;

        // Sends the low cost bits of end, highest bit first.
        while (offset-- > 0) {
            this.writeBits((candidate.end & 1 << offset) == 0 ? 0 : 1, 1);
        }

    }

    final void finish() {
        // Rounds the pending count up to whole bytes so the partial byte is flushed, e.g. 13
        // becomes 16.
        this.bitCount = this.bitCount + 7 & -8;
        this.flushBytes();
        if (this.out.size % 2 != 0) {
            this.out.writeByte(0);
        }

    }

    private void flushBytes() {
        while (this.bitCount >= 8) {
            this.out.writeByte(this.bitBuffer & 255);
            this.bitBuffer >>>= 8;
            this.bitCount -= 8;
        }

    }
}
