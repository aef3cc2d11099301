/*
 * Integer separable DCT and inverse DCT for 4x4 and 8x8 blocks, built from add/subtract
 * butterflies and rotate, a fixed-point multiply-add. Both directions run a 1-D pass over the rows
 * of a copy, write it back with copyTo, and then run a second pass over the block's rows. Shift
 * amounts and coefficient tables come from CodecMath and are chosen by dim: 1 for 8x8 and 0
 * otherwise. Any other size skips the butterflies and only scales or clamps. Each pass indexes
 * data[col] for col < colCount, so blocks must have at least colCount rows.
 */
package app.image.codec;

/** Integer DCT/IDCT for 4-point and 8-point transforms. */
final class Transform {

    private static int[] coefficientTable(int scaleFactor) {
        // Tables are stored starting at scale 10, so the forward scale 13 reads index 3 and the
        // inverse scale 12 reads index 2.
        return CodecMath.cosineTable[scaleFactor - 10];
    }

    private static int roundShift(int val, int bits) {
        int half = 1 << (bits - 1);
        // Clamps val to the signed range of the given bit width. For example, bits = 16 gives
        // -32768..32767, and bits = 12 gives -2048..2047.
        return CodecMath.clamp(val, -half, half - 1);
    }

    private static void shiftAll(int[] row, int bits) {
        for (int i = 0; i < row.length; i++) {
            row[i] = roundShift(row[i], bits);
        }
    }

    private static void scaleAll(int[] row, int bits) {
        if (bits == 0) {
            return;
        }
        // A negative count means a left shift. It is done in long and clamped to the int range, so
        // overflow saturates instead of wrapping.
        if (bits < 0) {
            int shift = -bits;
            for (int i = 0; i < row.length; i++) {
                row[i] = (int) CodecMath.clamp((long) row[i] << shift, Integer.MIN_VALUE, Integer.MAX_VALUE);
            }
            return;
        }
        int shift = bits;
        for (int i = 0; i < row.length; i++) {
            // Positive counts go to CodecMath.shift.
            row[i] = CodecMath.shift(row[i], shift);
        }
    }

    private static int rotate(int a, int b, int c, int d, int s) {
        // Multiplies in long so the two products and their sum cannot overflow int before the
        // shift.
        long product = 1L * a * b + 1L * c * d;
        return (int) CodecMath.shift(product, s);
    }

    // ---- 4-point transforms ----

    private static void transform4(int[] data, int shift) {
        int[] coeffs = coefficientTable(13);

        int c32 = coeffs[32];
        int c16 = coeffs[16];
        // Even part: sums of mirrored samples. Odd part: their differences.
        int s0 = data[0] + data[3];
        int s1 = data[1] + data[2];
        int d0 = -data[2] + data[1];
        int d1 = -data[3] + data[0];

        // Outputs 0 and 2 both use c32 but with opposite signs on s1, giving the sum and
        // difference outputs.
        data[0] = rotate(c32, s0, c32, s1, 13);
        data[1] = rotate(coeffs[48], d0, c16, d1, 13);
        data[2] = rotate(-c32, s1, c32, s0, 13);
        data[3] = rotate(coeffs[48], d1, -c16, d0, 13);
    }

    // ---- 8-point transforms ----

    private static void transform8(int[] data, int shift) {
        int[] coeffs = coefficientTable(13);

        int c8 = coeffs[8];
        int c16 = coeffs[16];
        int c24 = coeffs[24];
        int c32 = coeffs[32];
        int c40 = coeffs[40];
        int c48 = coeffs[48];
        int c56 = coeffs[56];

        int s0 = data[0] + data[7];
        int s1 = data[1] + data[6];
        int s2 = data[2] + data[5];
        int s3 = data[3] + data[4];
        int d0 = -data[4] + data[3];
        int d1 = -data[5] + data[2];
        int d2 = -data[6] + data[1];
        int d3 = -data[7] + data[0];

        // The second even-stage butterfly splits the sums into e, which feeds outputs 0 and 4, and
        // f, which feeds outputs 2 and 6.
        int e0 = s0 + s3;
        int e1 = s1 + s2;
        int f0 = -s2 + s1;
        int f1 = -s3 + s0;

        // Rotates the two middle odd differences by c32 so they can be combined with d0 and d3 in
        // the h butterflies.
        int g1 = rotate(-c32, d1, c32, d2, 13);
        int g2 = rotate(c32, d2, c32, d1, 13);

        int h0 = d0 + g1;
        int h1 = -g1 + d0;
        int h2 = -g2 + d3;
        int h3 = d3 + g2;

        data[0] = rotate(c32, e0, c32, e1, 13);
        data[1] = rotate(c56, h0, c8, h3, 13);
        data[2] = rotate(c48, f0, c16, f1, 13);
        data[3] = rotate(c24, h2, -c40, h1, 13);
        data[4] = rotate(-c32, e1, c32, e0, 13);
        data[5] = rotate(c24, h1, c40, h2, 13);
        data[6] = rotate(c48, f1, -c16, f0, 13);
        data[7] = rotate(c56, h3, -c8, h0, 13);
    }

    // ---- Row transforms (inverse) ----

    private static void transformRows4(int[] data, int shift, int[] addOffset) {
        int[] coeffs = coefficientTable(12);

        int c16 = coeffs[16];
        int c32 = coeffs[32];
        int c48 = coeffs[48];

        int r0 = data[0];
        int r1 = data[1];
        int r2 = data[2];
        int r3 = data[3];

        // Even inputs 0 and 2 form a0 and a1. Odd inputs 1 and 3 form a2 and a3 through the
        // c48/c16 rotation.
        int a0 = rotate(c32, r0, c32, r2, 12);
        int a1 = rotate(c32, r0, -c32, r2, 12);
        int a2 = rotate(c48, r1, -c16, r3, 12);
        int a3 = rotate(c16, r1, c48, r3, 12);
        // Reads index 3, so addOffset must have at least four entries.
        int finalShift = addOffset[3];

        data[0] = roundShift(a0 + a3, finalShift);
        data[1] = roundShift(a1 + a2, finalShift);
        data[2] = roundShift(a1 - a2, finalShift);
        data[3] = roundShift(a0 - a3, finalShift);
    }

    private static void transformRows8(int[] data, int shift, int[] addOffset) {
        int[] coeffs = coefficientTable(12);

        int c8 = coeffs[8];
        int c16 = coeffs[16];
        int c24 = coeffs[24];
        int c32 = coeffs[32];
        int c40 = coeffs[40];
        int c48 = coeffs[48];
        int c56 = coeffs[56];

        int r0 = data[0];
        int r1 = data[1];
        int r2 = data[2];
        int r3 = data[3];
        int r4 = data[4];
        int r5 = data[5];
        int r6 = data[6];
        int r7 = data[7];

        // Odd inputs 1, 3, 5 and 7 go through two rotations, one with c56/c8 and one with c24/c40.
        int a0 = rotate(c56, r1, -c8, r7, 12);
        int a1 = rotate(c24, r5, -c40, r3, 12);
        int a2 = rotate(c40, r5, c24, r3, 12);
        int a3 = rotate(c8, r1, c56, r7, 12);
        // Reads up to index 5, so the offset array passed in must have at least six entries for
        // the 8-point path.
        int b0 = addOffset[3];
        int b1 = addOffset[4];

        // Even inputs 0, 2, 4 and 6 use the same structure as the 4-point inverse.
        int c0 = rotate(c32, r0, c32, r4, 12);
        int c1 = rotate(c32, r0, -c32, r4, 12);
        int c2 = rotate(c48, r2, -c16, r6, 12);
        int c3 = rotate(c16, r2, c48, r6, 12);

        int e0 = roundShift(a0 + a1, b0);
        int e1 = roundShift(a0 - a1, b0);
        int e2 = roundShift(-a2 + a3, b0);
        int e3 = roundShift(a2 + a3, b0);

        int f0 = roundShift(c0 + c3, b1);
        int f1 = roundShift(c1 + c2, b1);
        int f2 = roundShift(c1 - c2, b1);
        int f3 = roundShift(c0 - c3, b1);

        int finalShift = addOffset[5];
        // The middle odd pair is rotated by c32 again before it is combined with f1 and f2.
        int g1 = rotate(-c32, e1, c32, e2, 12);
        int g2 = rotate(c32, e1, c32, e2, 12);

        // The final butterfly mirrors the outputs, so data[k] and data[7-k] are the sum and
        // difference of the same pair.
        data[0] = roundShift(f0 + e3, finalShift);
        data[1] = roundShift(f1 + g2, finalShift);
        data[2] = roundShift(f2 + g1, finalShift);
        data[3] = roundShift(f3 + e0, finalShift);
        data[4] = roundShift(f3 - e0, finalShift);
        data[5] = roundShift(f2 - g1, finalShift);
        data[6] = roundShift(f1 - g2, finalShift);
        data[7] = roundShift(f0 - e3, finalShift);
    }

    // ---- Public API ----

    static void forwardDct(Block block, int rowCount, int colCount) {
        int dim;
        if (rowCount == 8 && colCount == 8) {
            dim = 1;
        } else if (rowCount == 4 && colCount == 4) {
            dim = 0;
        } else {
            dim = 0;
        }

        // n is the length of the per-position offset arrays built below, taken from
        // CodecMath.coefCount.
        int n = CodecMath.coefCount[dim];
        int[] shifts = CodecMath.forwardShift[dim];
        int[] table = CodecMath.forwardTable[dim];

        int[] addRow = new int[n];
        int[] addCol = new int[n];
        for (int i = 0; i < n; i++) {
            addRow[i] = CodecMath.shift(table[i], 1) + shifts[0] + 8 + 1;
        }
        for (int i = 0; i < n; i++) {
            addCol[i] = CodecMath.shift(table[n - 1] + table[i], 1) + shifts[0] + shifts[1] + 8 + 1;
        }

        // The first pass works on a copy, then copyTo overwrites block, so the second pass sees
        // the first pass's output.
        Block transposed = block.copy();
        for (int col = 0; col < colCount; col++) {
            int[] row = transposed.data[col];
            // Scales by shifts[0] before the butterfly and by shifts[1] after it, keeping
            // intermediates within int.
            scaleAll(row, -shifts[0]);
            if (rowCount == 8 && colCount == 8) {
                transform8(row, 13);
            } else if (rowCount == 4 && colCount == 4) {
                transform4(row, 13);
            }
            scaleAll(row, -shifts[1]);
        }

        transposed.copyTo(block);

        for (int row = 0; row < rowCount; row++) {
            int[] data = block.data[row];
            if (rowCount == 8 && colCount == 8) {
                transform8(data, 13);
            } else if (rowCount == 4 && colCount == 4) {
                transform4(data, 13);
            }
            // shifts[2] is the final scaling for the second pass.
            scaleAll(data, -shifts[2]);
        }
    }

    static void inverseDct(Block block, int rowCount, int colCount) {
        int dim;
        if (rowCount == 8 && colCount == 8) {
            dim = 1;
        } else if (rowCount == 4 && colCount == 4) {
            dim = 0;
        } else {
            dim = 0;
        }

        int n = CodecMath.coefCount[dim];
        int[] shifts = CodecMath.inverseShift[dim];

        int[] roundRow = new int[n];
        int[] roundCol = new int[n];
        for (int i = 0; i < n; i++) {
            // Every entry equals inverseOffset[dim] + 9, and roundCol adds shifts[0]. The
            // transformRows methods read these as clamp widths.
            roundRow[i] = CodecMath.inverseOffset[dim] + 8 + 1;
        }
        for (int i = 0; i < n; i++) {
            roundCol[i] = CodecMath.inverseOffset[dim] + shifts[0] + 8 + 1;
        }

        for (int row = 0; row < rowCount; row++) {
            int[] data = block.data[row];
            // Clamps every coefficient to 16 bits before the butterflies, so each rotate input
            // stays within a fixed range.
            shiftAll(data, 16);
            if (rowCount == 8 && colCount == 8) {
                // The first pass uses roundCol, whose widths include shifts[0]. The second pass
                // uses roundRow.
                transformRows8(data, 12, roundCol);
            } else if (rowCount == 4 && colCount == 4) {
                transformRows4(data, 12, roundCol);
            }
            scaleAll(data, -shifts[0]);
        }

        Block transposed = block.copy();
        for (int col = 0; col < colCount; col++) {
            int[] row = transposed.data[col];
            // The second pass clamps to 16 bits, the same width as the first pass.
            shiftAll(row, Math.max(14, 16));
            if (rowCount == 8 && colCount == 8) {
                transformRows8(row, 12, roundRow);
            } else if (rowCount == 4 && colCount == 4) {
                transformRows4(row, 12, roundRow);
            }
            scaleAll(row, -shifts[1]);
        }

        // Writes the second pass's result back into the caller's block.
        transposed.copyTo(block);
    }
}
