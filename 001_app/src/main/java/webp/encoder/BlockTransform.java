/*
 * Turns 4x4 residual blocks into VP8 coefficient tokens. forwardDct transforms a block in place, a
 * quantizeY, quantizeY2 or quantizeUv call divides it by steps from the shared lookup tables, and
 * a write call entropy-codes it through a BoolEncoder. The dequantize methods and inverseDct run
 * the reverse path. The static methods keep no state, while the write methods read and update
 * above and left non-zero flags, so macroblocks must go in row order, and writeY2Block must come
 * first for the first macroblock of each row, as only it clears the left flags.
 */
package webp.encoder;

/**
 * 4x4 transforms, quantizer and coefficient token writer of the VP8 key frame format. An instance
 * keeps the "has non-zero coefficients" flags of the blocks above and to the left, which select the
 * probabilities of each block's first token.
 */
final class BlockTransform {

    /** block types of the token probability tables */
    private static final int TYPE_Y_AFTER_Y2 = 0;
    private static final int TYPE_Y2 = 1;
    private static final int TYPE_UV = 2;

    /**
     * One flag per 4x4 luma column of the whole row, four per macroblock, indexed by (mbX << 2) +
     * subX; each says whether the block above it had any non-zero coefficient.
     */
    private final int[] aboveY;
    /**
     * Indexed by plane, with only planes 1 and 2 allocated at two columns per macroblock; slot 0
     * is null.
     */
    private final int[][] aboveUv;
    /**
     * One flag per macroblock column for the Y2 block above.
     */
    private final int[] aboveY2;
    /**
     * Flags of the four luma rows to the left, reused along the row and cleared at mbX 0.
     */
    private final int[] leftY = new int[4];
    private final int[][] leftUv = new int[3][2];
    /**
     * Y2 flag of the macroblock to the left.
     */
    private int leftY2;

    /**
     * mbCols is the number of macroblock columns: 5 gives 20 luma, 10 per chroma plane and 5 Y2
     * flags, all starting at 0, so the top row sees no coefficients above.
     */
    BlockTransform(final int mbCols) {
        aboveY = new int[mbCols << 2];
        aboveUv = new int[][]{null, new int[mbCols << 1], new int[mbCols << 1]};
        aboveY2 = new int[mbCols];
    }

    /**
     * Transforms a 4x4 block stored row by row (index row * 4 + col) in place. The first loop
     * works along each row with the inputs scaled by 8, and the second works down each column,
     * adding 7 before the shift by 4 to round. The odd outputs are fixed-point products cut back
     * by 12 bits and then 16, and the column pass adds 1 to the second output whenever d1 is
     * non-zero.
     */
    static void forwardDct(final int[] block) {
        for (int i = 0; i < 16; i += 4) {
            final int a1 = (block[i] + block[i + 3]) * 8;
            final int b1 = (block[i + 1] + block[i + 2]) * 8;
            final int c1 = (block[i + 1] - block[i + 2]) * 8;
            final int d1 = (block[i] - block[i + 3]) * 8;
            block[i] = a1 + b1;
            block[i + 2] = a1 - b1;
            block[i + 1] = (c1 * 2217 + d1 * 5352 + 14500) >> 12;
            block[i + 3] = (d1 * 2217 - c1 * 5352 + 7500) >> 12;
        }
        for (int i = 0; i < 4; i++) {
            final int a1 = block[i] + block[i + 12];
            final int b1 = block[i + 4] + block[i + 8];
            final int c1 = block[i + 4] - block[i + 8];
            final int d1 = block[i] - block[i + 12];
            block[i] = (a1 + b1 + 7) >> 4;
            block[i + 8] = (a1 - b1 + 7) >> 4;
            block[i + 4] = ((c1 * 2217 + d1 * 5352 + 12000) >> 16) + (d1 != 0 ? 1 : 0);
            block[i + 12] = (d1 * 2217 - c1 * 5352 + 51000) >> 16;
        }
    }

    /**
     * Reverses forwardDct on dequantized coefficients, columns first and then rows. The
     * multiplications with a shift by 16 are fixed-point products with a 16-bit fraction, and the
     * final + 4 >> 3 divides by 8 rounding to nearest.
     */
    static void inverseDct(final int[] block) {
        for (int i = 0; i < 4; i++) {
            final int a1 = block[i] + block[i + 8];
            final int b1 = block[i] - block[i + 8];
            final int c1 = ((block[i + 4] * 35468) >> 16) - (block[i + 12] + ((block[i + 12] * 20091) >> 16));
            final int d1 = block[i + 4] + ((block[i + 4] * 20091) >> 16) + ((block[i + 12] * 35468) >> 16);
            block[i] = a1 + d1;
            block[i + 12] = a1 - d1;
            block[i + 4] = b1 + c1;
            block[i + 8] = b1 - c1;
        }
        for (int i = 0; i < 16; i += 4) {
            final int a1 = block[i] + block[i + 2];
            final int b1 = block[i] - block[i + 2];
            final int c1 = ((block[i + 1] * 35468) >> 16) - (block[i + 3] + ((block[i + 3] * 20091) >> 16));
            final int d1 = block[i + 1] + ((block[i + 1] * 20091) >> 16) + ((block[i + 3] * 35468) >> 16);
            block[i] = (a1 + d1 + 4) >> 3;
            block[i + 3] = (a1 - d1 + 4) >> 3;
            block[i + 1] = (b1 + c1 + 4) >> 3;
            block[i + 2] = (b1 - c1 + 4) >> 3;
        }
    }

    /**
     * q indexes the shared tables directly, so it must lie within their length.
     */
    private static int dcStep(final int q) {
        return Vp8Tables.DC_QLOOKUP[q];
    }

    private static int acStep(final int q) {
        return Vp8Tables.AC_QLOOKUP[q];
    }

    /**
     * 155% of the plain AC step, never below 8: an AC step of 20 gives 20 * 155 / 100 = 31, and an
     * AC step of 4 gives 6, which is raised to 8.
     */
    private static int y2AcStep(final int q) {
        return Math.max(8, acStep(q) * 155 / 100);
    }

    /**
     * The chroma DC step is capped at 132.
     */
    private static int uvDcStep(final int q) {
        return Math.min(132, dcStep(q));
    }

    /**
     * Rounds each magnitude to the nearest multiple of its step, with slot 0 using dc and the rest
     * using ac, caps it at 2048 and restores the sign. For example, -10 with step 8 gives (10 + 4)
     * / 8 = 1, so -1; a zero stays zero, as its signum is 0.
     */
    private static void quantize(final int[] block, final int dc, final int ac) {
        for (int i = 0; i < 16; i++) {
            final int step = i == 0 ? dc : ac;
            final int v = (Math.abs(block[i]) + (step >> 1)) / step;
            block[i] = Math.min(2048, v) * Integer.signum(block[i]);
        }
    }

    /**
     * Multiplies back by the same steps, so a round trip moves each coefficient by at most half a
     * step unless the 2048 cap cut it.
     */
    private static void dequantize(final int[] block, final int dc, final int ac) {
        block[0] *= dc;
        for (int i = 1; i < 16; i++) {
            block[i] *= ac;
        }
    }

    /**
     * The Y2 DC step is twice the plain DC step.
     */
    static void quantizeY2(final int[] block, final int q) {
        quantize(block, dcStep(q) * 2, y2AcStep(q));
    }

    static void quantizeY(final int[] block, final int q) {
        quantize(block, dcStep(q), acStep(q));
    }

    static void quantizeUv(final int[] block, final int q) {
        quantize(block, uvDcStep(q), acStep(q));
    }

    /**
     * Each dequantize variant must get the same q as its quantize counterpart so that the steps
     * match.
     */
    static void dequantizeY2(final int[] block, final int q) {
        dequantize(block, dcStep(q) * 2, y2AcStep(q));
    }

    static void dequantizeY(final int[] block, final int q) {
        dequantize(block, dcStep(q), acStep(q));
    }

    static void dequantizeUv(final int[] block, final int q) {
        dequantize(block, uvDcStep(q), acStep(q));
    }

    /** clamps to the signed pixel range (pixel value - 128) */
    static int clamp(final int value) {
        return Math.max(-128, Math.min(127, value));
    }

    /**
     * Adds 16 bytes as Java signed values, so the result lies between -2048 and 2032; sum16At
     * needs offset + 16 within the array.
     */
    static int sum16(final byte[] data) {
        return sum16At(data, 0);
    }

    static int sum16At(final byte[] data, final int offset) {
        int sum = 0;
        for (int i = offset; i < offset + 16; i++) {
            sum += data[i];
        }
        return sum;
    }

    /** the macroblock's second-order DC block; the first of a row starts the left flags afresh */
    void writeY2Block(final BoolEncoder encoder, final int[] zz, final int mbX) {
        // A new row: the first macroblock has no left neighbour, so every left flag is reset to 0.
        if (mbX == 0) {
            java.util.Arrays.fill(leftY, 0);
            java.util.Arrays.fill(leftUv[1], 0);
            java.util.Arrays.fill(leftUv[2], 0);
            leftY2 = 0;
        }
        // Coded from position 0 with the Y2 table; the result becomes both this column's above
        // flag and the left flag for the next macroblock.
        leftY2 = aboveY2[mbX] = writeTokens(encoder, zz, TYPE_Y2, 0, aboveY2[mbX] + leftY2);
    }

    /**
     * subX and subY run from 0 to 3 inside the macroblock, and col picks among the four flags per
     * macroblock, so mbX 2 with subX 1 gives col 9. Tokens start at position 1 because the DC
     * coefficient goes into the Y2 block.
     */
    void writeLumaBlock(final BoolEncoder encoder, final int[] zz, final int mbX, final int subX, final int subY) {
        final int col = (mbX << 2) + subX;
        leftY[subY] = aboveY[col] = writeTokens(encoder, zz, TYPE_Y_AFTER_Y2, 1, aboveY[col] + leftY[subY]);
    }

    /**
     * Chroma block of plane 1 or 2, with subX and subY 0 or 1, and col = (mbX << 1) + subX; coding
     * starts at position 0 with the UV table.
     */
    void writeBlock(final BoolEncoder encoder, final int[] zz, final int plane, final int mbX, final int subX, final int subY) {
        final int col = (mbX << 1) + subX;
        final int[] above = aboveUv[plane];
        final int[] left = leftUv[plane];
        left[subY] = above[col] = writeTokens(encoder, zz, TYPE_UV, 0, above[col] + left[subY]);
    }

    /**
     * Writes the coefficients in scan order from first on, closed by an end-of-block token unless
     * the last position is non-zero; returns 1 when any coefficient was non-zero.
     */
    private static int writeTokens(final BoolEncoder encoder, final int[] zz, final int type, final int first, final int context) {
        // last starts one before first, so a block with no non-zero coefficient gives last < first
        // and its first token is the end of block.
        int last = first - 1;
        for (int i = first; i < 16; i++) {
            if (zz[i] != 0) {
                last = i;
            }
        }
        int ctx = context;
        boolean afterZero = false;
        for (int i = first; i < 16; i++) {
            // The table is picked by block type, by the band of the position and by the context.
            // After the first token the context follows the previous coefficient: 0 after a zero,
            // 1 after a one and 2 after anything larger.
            final int[] p = Vp8Tables.DEFAULT_COEFF_PROBS[type][Vp8Tables.COEFF_BANDS[i]][ctx];
            // End of block is the 0 branch of the first node; nothing after the last non-zero
            // coefficient is written.
            if (i > last) {
                encoder.write(p[0], 0);
                break;
            }
            // Right after a zero the end-of-block node is skipped: last is set only at non-zero
            // positions, so a zero is always followed by more coefficients.
            if (!afterZero) {
                encoder.write(p[0], 1);
            }
            final int v = Math.abs(zz[i]);
            if (v == 0) {
                encoder.write(p[1], 0);
                afterZero = true;
                ctx = 0;
                continue;
            }
            encoder.write(p[1], 1);
            writeValue(encoder, p, v);
            // The sign is written as one bit at the even probability 128.
            encoder.write(128, zz[i] < 0 ? 1 : 0);
            afterZero = false;
            ctx = v == 1 ? 1 : 2;
        }
        // This 0 or 1 becomes the neighbours' above or left flag.
        return last >= first ? 1 : 0;
    }

    /** the token tree below "non-zero" and the category's extra bits */
    private static void writeValue(final BoolEncoder encoder, final int[] p, final int v) {
        // v is a magnitude of at least 1. A 1 ends at p[2], and 2 to 4 take the 0 branch at p[3],
        // with p[4] and p[5] telling 2, 3 and 4 apart.
        if (v == 1) {
            encoder.write(p[2], 0);
            return;
        }
        encoder.write(p[2], 1);
        if (v <= 4) {
            encoder.write(p[3], 0);
            if (v == 2) {
                encoder.write(p[4], 0);
            } else {
                encoder.write(p[4], 1);
                encoder.write(p[5], v - 3);
            }
            return;
        }
        encoder.write(p[3], 1);
        final int cat;
        // Larger values fall into categories: 5 to 6 is 0, 7 to 10 is 1, 11 to 18 is 2, 19 to 34
        // is 3, 35 to 66 is 4, and anything above is 5. For example, v 8 writes 1 at p[3], 0 at
        // p[6] and 1 at p[7].
        if (v <= 10) {
            encoder.write(p[6], 0);
            cat = v <= 6 ? 0 : 1;
            encoder.write(p[7], cat);
        } else {
            encoder.write(p[6], 1);
            if (v <= 34) {
                encoder.write(p[8], 0);
                cat = v <= 18 ? 2 : 3;
                encoder.write(p[9], cat - 2);
            } else {
                encoder.write(p[8], 1);
                cat = v <= 66 ? 4 : 5;
                encoder.write(p[10], cat - 4);
            }
        }
        // The offset from the category's base is written most significant bit first, one bit per
        // probability, so the length of the category's table sets how many bits are written.
        final int[] probs = Vp8Tables.PCAT[cat];
        final int extra = v - Vp8Tables.PCAT_BASE[cat];
        for (int i = 0; i < probs.length; i++) {
            encoder.write(probs[i], (extra >> (probs.length - 1 - i)) & 1);
        }
    }
}
