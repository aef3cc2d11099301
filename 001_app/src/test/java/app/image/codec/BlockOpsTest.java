/*
 * Tests the block transform and quantizer on random 4x4 and 8x8 blocks. A residual against a flat
 * reference is turned into coefficients and added back, and a block is quantized and dequantized;
 * each result is checked against a bound per sample.
 */
package app.image.codec;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Random;
import org.junit.jupiter.api.Test;

class BlockOpsTest {

    /**
     * An n x n block of samples drawn from 0 to 255 with the given generator.
     */
    private static Block randomBlock(final int n, final Random random) {
        final Block block = Block.create(n, n);
        for (int row = 0; row < n; row++) {
            for (int col = 0; col < n; col++) {
                block.data[row][col] = random.nextInt(256);
            }
        }
        return block;
    }

    /** The forward and inverse transforms' shifts and tables undo each other: residuals come back within one. */
    @Test
    void transformRoundTripRebuildsTheBlock() {
        final Random random = new Random(7);
        for (final int n : new int[] {4, 8}) {
            final Block src = randomBlock(n, random);
            final Block ref = Block.create(n, n);
            // A flat reference of 128 makes the residuals range from -128 to 127.
            ref.fill(0, 0, n, n, 128);
            final Block coeffs = BlockOps.subtractBlock(src, ref, 0, 0, n, n, Block.create(4, 4), Block.create(8, 8));
            BlockOps.addBlock(ref, coeffs, 0, 0, n, n);
            for (int row = 0; row < n; row++) {
                for (int col = 0; col < n; col++) {
                    assertTrue(Math.abs(src.data[row][col] - ref.data[row][col]) <= 1, n + "x" + n);
                }
            }
        }
    }

    /** Quantizing then dequantizing moves each coefficient by at most half its step. */
    @Test
    void quantizeKeepsCoefficientsWithinHalfAStep() {
        final Block block = randomBlock(4, new Random(3));
        // A negative value makes sure rounding is checked for both signs.
        block.data[0][1] = -10;
        final Block original = block.copy();
        final int qp = 40;
        BlockOps.quantize(block, qp);
        BlockOps.dequantize(block, qp);
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 4; col++) {
                // Position (0, 0) uses the DC step and every other position the AC step, both for
                // the same qp.
                final int step = row == 0 && col == 0 ? CodecMath.quantDc[qp] : CodecMath.quantAc[qp];
                assertTrue(Math.abs(block.data[row][col] - original.data[row][col]) <= step / 2);
            }
        }
    }
}
