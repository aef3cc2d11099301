/*
 * Range-codes symbols into a ByteStore. low and range hold the current interval, and range starts
 * at 32768. bitsPending counts bits shifted into low but not yet written, and it starts at -9.
 * encodeSymbol narrows the interval with cumulative probabilities on a 32768 scale, renormalizes,
 * and writes whole bytes. It also pushes carries into bytes already written. encodeBit, encodeBits
 * and encodeLength all call encodeSymbol.
 */
package app.image.codec;

import image.decode.ByteStore;

/** Range encoder for symbols with given cumulative probabilities. */
final class RangeEncoder {

    long low;
    private long range;
    int bitsPending;
    final ByteStore buffer;
    /**
     * Overwritten on every encodeBit call.
     */
    private int[] singleProb = {0};
    /**
     * Holds half of 32768, so each bit from encodeBits costs about one bit.
     */
    private int[] bitProbs = {1 << 14};

    RangeEncoder() {
        this.low = 0;
        this.range = 32768;
        this.bitsPending = -9;
        this.buffer = new ByteStore();
    }

    /**
     * Trailing 0xFF bytes become 0, and the first other byte going backwards is incremented. For
     * example, 12 FF FF becomes 13 00 00.
     */
    final void propagateCarry() {
        for (int i = buffer.size - 1; i >= 0; i--) {
            if ((buffer.data[i] & 0xFF) != 0xFF) {
                buffer.data[i] = (byte) ((buffer.data[i] & 0xFF) + 1);
                break;
            }
            buffer.data[i] = 0;
        }
    }

    final void encodeSymbol(int sym, int[] probs) {
        int nsym = probs.length + 1;
        int lo = sym == nsym - 1 ? 0 : 32768 - probs[sym];

        long r = range >>> 8;
        if (sym == 0) {
            range -= r * (lo >> 6) >> 1;
            // Every symbol keeps a reserved slice of 4 units, so no symbol's sub-range shrinks to
            // zero.
            range -= 4L * (nsym - 1);
        } else {
            long loRange = r * ((32768 - probs[sym - 1]) >> 6) >> 1;
            loRange += 4L * (nsym - sym);

            long hiRange = r * (lo >> 6) >> 1;
            hiRange += 4L * (nsym - sym - 1);

            low += range - loRange;
            range = loRange - hiRange;
        }

        // Picks the shift that brings range back to 15 significant bits.
        int bits = 15 - CodecMath.bitLength(range);
        int newPending = bitsPending + bits;

        // Flush completed bytes once enough bits have accumulated.
        if (newPending >= 16) {
            int nbytes = (newPending >> 3) + 1;
            int nbitsComplete = nbytes << 3;
            int nbitsRemain = bitsPending + 24 - nbitsComplete;

            long l = low >>> nbitsRemain;
            low &= (1L << nbitsRemain) - 1;

            // The bit just above the complete bytes is a carry into bytes already in the buffer.
            long carry = l & (1L << nbitsComplete);
            l &= (1L << nbitsComplete) - 1;
            if (carry != 0) {
                propagateCarry();
            }

            for (int i = nbytes - 1; i >= 0; i--) {
                buffer.writeByte((int) ((l >>> (i << 3)) & 0xFF));
            }

            newPending = nbitsRemain + bits - 24;
        }

        low <<= bits;
        range <<= bits;
        bitsPending = newPending;
    }

    final void encodeBit(int bit, int prob) {
        singleProb[0] = prob;
        encodeSymbol(bit, singleProb);
    }

    final void encodeBits(int code, int n) {
        for (int i = n - 1; i >= 0; i--) {
            int bit = (code >>> i) & 1;
            encodeSymbol(bit, bitProbs);
        }
    }

    final void encodeLength(int length) {
        // Gamma-style code: nb zero bits, then nb+1 bits of length+1. For example, length 4
        // becomes 5, with bitLength 3, so the output is 000 then 0101.
        length++;
        int nb = CodecMath.bitLength(length);
        encodeBits(0, nb);
        encodeBits(length, nb + 1);
    }
}
