package org.jpedal.codec;

import org.jpedal.dct.DctFilter;
import org.jpedal.font.image.jpeg.DctBlock;

/**
 * Turns the coefficient blocks of a JPEG component into samples (dequantisation and inverse DCT).
 */
public final class DctCoder {

    /**
     * Scratch space shared by every call, so calls on one instance must not overlap.
     */
    private final int[] workspace = new int[64];

    /**
     * Decodes the block at offset of the component's coefficients into its output samples.
     */
    public void transform(final DctBlock block, final int offset) {
        final int[] values = block.intData;
        final short[] coefficients = block.data;
        for (int i = 0; i < 64; i++) {
            // The inverse DCT works on intData, so the 64 coefficients of this block are copied
            // there first.
            values[i] = coefficients[offset + i];
        }
        DctFilter.inverseDctFastInt(block, workspace);
        final byte[] output = block.output;
        for (int i = 0; i < 64; i++) {
            // The cast keeps only the low 8 bits of each value.
            output[offset + i] = (byte) values[i];
        }
    }

    /**
     * True when the byte at pos is escaped, that is preceded by an odd number of backslashes.
     */
    public static boolean isEscaped(final byte[] data, final int pos) {
        int count = 0;
        for (int i = pos - 1; i >= 0 && data[i] == '\\'; i--) {
            count++;
        }
        // With an even count the backslashes escape each other. Two before pos leave it unescaped,
        // three escape it.
        return (count & 1) == 1;
    }
}
