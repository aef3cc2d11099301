/*
 * Packs variable-width codes low bits first into GIF data sub-blocks of at most 255 bytes, each
 * preceded by its length. writeBits fills the current byte's free bits and carries the rest into
 * following bytes, emitting a full block once 255 bytes are used; flush writes what is left,
 * counting a partly filled byte.
 */
package app.image.gif;

import java.io.IOException;
import java.io.OutputStream;

final class SubBlockWriter {
    private final byte[] buffer;
    private final OutputStream output;
    private int bufferCount, bitsFree;

    SubBlockWriter(final OutputStream output) {
        this.output = output;
        buffer = new byte[256];
        bufferCount = 0;
        bitsFree = 8;
    }

    final void flush() throws IOException {
        // Three full bytes plus one with 5 free bits give a block of 4.
        int bytesRemaining = bufferCount + (bitsFree == 8 ? 0 : 1);
        if (bytesRemaining > 0) {
            output.write(bytesRemaining);
            output.write(buffer, 0, bytesRemaining);
            buffer[bufferCount = 0] = 0;
            bitsFree = 8;
        }
    }

    final void writeBits(int bits, int numBits) throws IOException {
        do {
            // Emit a full 255-byte sub-block
            if ((bufferCount == 254 && bitsFree == 0)
                    || bufferCount > 254) {

                output.write(255);
                output.write(buffer, 0, 255);

                buffer[bufferCount = 0] = 0;
                bitsFree = 8;
            }

            // A code that fits the free bits goes just above the bits already in the byte.
            if (numBits <= bitsFree) {
                buffer[bufferCount] |= (bits & ((1 << numBits) - 1)) << (8 - bitsFree);
                bitsFree -= numBits;
                numBits = 0;
            } else {
                // Otherwise the low bitsFree bits finish this byte and the rest carry into a new
                // zeroed byte; index 255 is only reached empty, and the next pass emits the block
                // first.
                buffer[bufferCount] |= (bits & ((1 << bitsFree) - 1)) << (8 - bitsFree);
                bits >>= bitsFree;
                numBits -= bitsFree;
                buffer[++bufferCount] = 0;
                bitsFree = 8;
            }
        } while (numBits != 0);
    }

}
