/*
 * Checks BlockTransform by decoding what it writes and by transform and quantizer round trips. A
 * private boolean decoder reads the written partition back token by token, with the default
 * coefficient probabilities and band table from Vp8Tables, so each written block must come back
 * coefficient for coefficient. The first-token context the writer derives from neighbouring blocks
 * across two macroblocks is given to the reader by hand, so a wrong context in the writer shows up
 * as wrongly read tokens.
 */
package webp.encoder;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class BlockTransformTest {

    /** RFC 6386 boolean decoder over a written partition */
    private static final class BoolDecoder {
        private final byte[] data;
        private int pos;
        /**
         * value holds a 16-bit window of the stream; read compares its top byte with split.
         */
        private int value;
        private int range = 255;
        /**
         * Counts the shifts since the last byte was loaded; every eighth shift pulls in the next
         * byte.
         */
        private int bitCount;

        BoolDecoder(final byte[] data) {
            this.data = data;
            value = (next() << 8) | next();
        }

        private int next() {
            // Past the end, zeros are fed in, so reads near the flushed tail do not run off the
            // array.
            return pos < data.length ? data[pos++] & 255 : 0;
        }

        int read(final int prob) {
            // split cuts range in proportion prob/256; for example range 255 and prob 128 give 1 +
            // (254 * 128 >> 8) = 128.
            final int split = 1 + (((range - 1) * prob) >> 8);
            final int bigSplit = split << 8;
            final int bit;
            if (value >= bigSplit) {
                bit = 1;
                range -= split;
                value -= bigSplit;
            } else {
                bit = 0;
                range = split;
            }
            // Renormalises: range and value double until range is back in 128 to 255.
            while (range < 128) {
                value <<= 1;
                range <<= 1;
                if (++bitCount == 8) {
                    bitCount = 0;
                    value |= next();
                }
            }
            return bit;
        }

        /** one block's tokens as the decoder reads them; returns the coefficients in scan order */
        int[] readBlock(final int type, final int first, final int context) {
            final int[] zz = new int[16];
            int ctx = context;
            boolean afterZero = false;
            // Luma blocks are read from position 1, all others from 0; zz is indexed by scan
            // position.
            for (int i = first; i < 16; i++) {
                final int[] p = Vp8Tables.DEFAULT_COEFF_PROBS[type][Vp8Tables.COEFF_BANDS[i]][ctx];
                // Right after a zero token the end-of-block branch is not read, so a block cannot
                // end on a zero.
                if (!afterZero && read(p[0]) == 0) {
                    break;
                }
                if (read(p[1]) == 0) {
                    // A zero leaves the coefficient at 0 and sets context 0 for the next position.
                    afterZero = true;
                    ctx = 0;
                    continue;
                }
                int v;
                if (read(p[2]) == 0) {
                    v = 1;
                } else if (read(p[3]) == 0) {
                    v = read(p[4]) == 0 ? 2 : 3 + read(p[5]);
                } else {
                    // Magnitudes above 4 pick one of six categories; the category's extra bits,
                    // most significant first, are added to its base value.
                    final int cat;
                    if (read(p[6]) == 0) {
                        cat = read(p[7]);
                    } else if (read(p[8]) == 0) {
                        cat = 2 + read(p[9]);
                    } else {
                        cat = 4 + read(p[10]);
                    }
                    int extra = 0;
                    for (final int prob : Vp8Tables.PCAT[cat]) {
                        extra = (extra << 1) | read(prob);
                    }
                    v = Vp8Tables.PCAT_BASE[cat] + extra;
                }
                // The sign is read at even odds; the next context is 1 after a magnitude of 1 and
                // 2 after anything larger.
                zz[i] = read(128) == 1 ? -v : v;
                afterZero = false;
                ctx = v == 1 ? 1 : 2;
            }
            return zz;
        }
    }

    @Test
    void tokensOfEveryCategoryAndTheNeighbourContextsDecodeBack() {
        final int[] y2 = {700, -1, 0, 0, 2, -3, 4, 0, 5, -6, 7, 0, 0, 0, 0, 0};
        final int[] lumaZero = new int[16];
        final int[] luma = {99, 0, 10, -11, 18, 19, -34, 35, 66, -67, 2048, 0, 0, 0, 0, 1};
        final int[] chroma = {-2, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

        final ByteOutput out = new ByteOutput(new byte[8]);
        final BoolEncoder encoder = new BoolEncoder(out);
        // The 2 matches the two mbX values written below.
        final BlockTransform coder = new BlockTransform(2);
        for (int mbX = 0; mbX < 2; mbX++) {
            coder.writeY2Block(encoder, y2, mbX);
            coder.writeLumaBlock(encoder, lumaZero, mbX, 0, 0);
            coder.writeLumaBlock(encoder, luma, mbX, 1, 0);
            coder.writeLumaBlock(encoder, luma, mbX, 1, 1);
            coder.writeBlock(encoder, chroma, 2, mbX, 0, 0);
        }
        encoder.flush();

        final byte[] data = new byte[out.position()];
        System.arraycopy(out.buffer, 0, data, 0, data.length);
        final BoolDecoder decoder = new BoolDecoder(data);
        final int[] expectedLuma = luma.clone();
        // Luma blocks are coded from position 1, so their DC of 99 is not written and reads back
        // as 0.
        expectedLuma[0] = 0;
        // first-token context = above + left flags; the second macroblock's left neighbours are the first's
        final int[][] contexts = {{0, 0, 0, 1, 0}, {1, 1, 0, 2, 1}};
        // Blocks must be read in the order they were written, five per macroblock.
        for (final int[] ctx : contexts) {
            assertArrayEquals(y2, decoder.readBlock(1, 0, ctx[0]));
            assertArrayEquals(lumaZero, decoder.readBlock(0, 1, ctx[1]));
            assertArrayEquals(expectedLuma, decoder.readBlock(0, 1, ctx[2]));
            assertArrayEquals(expectedLuma, decoder.readBlock(0, 1, ctx[3]));
            assertArrayEquals(chroma, decoder.readBlock(2, 0, ctx[4]));
        }
    }

    @Test
    void transformRoundTripAndQuantizerSteps() {
        final int[] pixels = {-128, 127, 5, 0, 64, -64, 30, 1, 99, -3, -77, 12, 0, 127, -128, 50};
        final int[] block = pixels.clone();
        // A forward and inverse DCT can be off by one from rounding, hence the tolerance of 1
        // below.
        BlockTransform.forwardDct(block);
        BlockTransform.inverseDct(block);
        for (int i = 0; i < 16; i++) {
            assertTrue(Math.abs(block[i] - pixels[i]) <= 1, "pixel " + i);
        }

        // q 0: DC and AC steps 4 (Y), 8 and 8 (Y2, AC at least 8); q 127: UV DC capped at 132
        final int[] coefficients = {9, -6, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        BlockTransform.quantizeY(coefficients, 0);
        // With step 4: 9/4 = 2.25 gives 2, -6/4 = -1.5 gives -2 and 2/4 = 0.5 gives 1, so halves
        // round away from zero.
        assertArrayEquals(new int[]{2, -2, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, coefficients);
        BlockTransform.dequantizeY2(coefficients, 0);
        // 2 times the Y2 DC step of 8 gives 16, and -2 gives -16.
        assertEquals(16, coefficients[0]);
        assertEquals(-16, coefficients[1]);
        final int[] uv = {1000, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        BlockTransform.quantizeUv(uv, 127);
        // 1000/132 is about 7.58, which rounds to 8.
        assertEquals(8, uv[0]);
    }
}
