/*
 * Round-trips bits through ArithmeticEncoder and ArithmeticDecoder. The encoder resets its own
 * context states, while the decoder is given a context array built to match. The first test codes
 * 5000 seeded bits spread over 19 contexts and expects each bit back in order. The second checks
 * that a run of 4000 equal bits in one context decodes correctly and codes into fewer than 40
 * bytes.
 */
package app.jpeg2000.block;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Random;

import org.junit.jupiter.api.Test;

class ArithmeticCoderTest {

    /** decoder context bytes (state << 1 | MPS) for the states ArithmeticEncoder.reset gives contexts 0, 17 and 18 */
    private static byte[] decoderContexts() {
        // All contexts other than 0, 17 and 18 start at state 0 with MPS 0.
        final byte[] contexts = new byte[19];
        contexts[0] = 4 << 1;
        contexts[17] = 3 << 1;
        contexts[18] = 46 << 1;
        return contexts;
    }

    @Test
    void bitsCodedInSeveralContextsDecodeBack() {
        // A fixed seed keeps the bit sequence, and so the coded bytes, the same on every run.
        final Random random = new Random(7);
        final int[] cx = new int[5000];
        final int[] bits = new int[cx.length];
        final ArithmeticEncoder encoder = new ArithmeticEncoder();
        encoder.reset();
        for (int i = 0; i < cx.length; i++) {
            // Each bit's context is stored so the decoder can be asked in exactly the same order.
            cx[i] = random.nextInt(19);
            // skewed bits move the states through the MPS and LPS paths, also past 0xFF bytes
            bits[i] = random.nextInt(10) < (cx[i] % 3 == 0 ? 8 : 2) ? 1 : 0;
            encoder.encodeBit(cx[i], bits[i]);
        }
        final byte[] coded = encoder.flush();

        // The decoder reads the whole coded array from offset 0.
        final ArithmeticDecoder decoder = new ArithmeticDecoder(coded, 0, coded.length);
        // decodeBit adapts the states in this array as it goes, so each decoder needs a fresh
        // copy.
        final byte[] contexts = decoderContexts();
        final int[] decoded = new int[cx.length];
        for (int i = 0; i < cx.length; i++) {
            decoded[i] = decoder.decodeBit(contexts, cx[i]);
        }
        assertArrayEquals(bits, decoded);
    }

    @Test
    void longRunOfOneSymbolStaysShort() {
        final ArithmeticEncoder encoder = new ArithmeticEncoder();
        encoder.reset();
        for (int i = 0; i < 4000; i++) {
            // Context 5 always gets 0, its starting MPS, so the state should climb toward ever
            // cheaper MPS coding.
            encoder.encodeBit(5, 0);
        }
        final byte[] coded = encoder.flush();
        final ArithmeticDecoder decoder = new ArithmeticDecoder(coded, 0, coded.length);
        final byte[] contexts = decoderContexts();
        int ones = 0;
        for (int i = 0; i < 4000; i++) {
            ones += decoder.decodeBit(contexts, 5);
        }
        assertEquals(0, ones);
        // 4000 bits must fit in fewer than 40 bytes, under one bit per hundred coded.
        assertEquals(true, coded.length < 40, "adaptive states compress a constant run: " + coded.length);
    }
}
