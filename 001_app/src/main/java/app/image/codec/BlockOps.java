/*
 * Turns pixel regions into quantized transform coefficients and back again. subtractBlock takes
 * source minus reference and runs the forward DCT. quantize divides by a DC step at (0,0) and an
 * AC step everywhere else. dequantize multiplies back, and addBlock runs the inverse DCT and adds
 * the residual to the destination, clamped to 0..255. predictDc fills a region with a flat
 * reference value.
 */
package app.image.codec;

/** Quantization, DC prediction, and forward/inverse block processing. */
final class BlockOps {

    static void quantize(Block block, int qp) {
        int dcQuant = CodecMath.quantDc[qp];
        int acQuant = CodecMath.quantAc[qp];

        for (int row = 0; row < block.rows; row++) {
            int[] coeffs = block.data[row];
            for (int col = 0; col < block.cols; col++) {
                int c = coeffs[col];
                int quant = (row == 0 && col == 0) ? dcQuant : acQuant;
                int absVal = Math.abs(c);
                // Rounds the magnitude to a step count and puts the sign back. For example, c =
                // -23 and quant = 10 give (23 + 4) / 10 = 2, which is stored as -2.
                coeffs[col] = (int) Math.signum(c) * ((absVal + (quant - 1) / 2) / quant);
            }
        }
    }

    static void dequantize(Block block, int qp) {
        int dcQuant = CodecMath.quantDc[qp];
        int acQuant = CodecMath.quantAc[qp];

        for (int row = 0; row < block.rows; row++) {
            int[] coeffs = block.data[row];
            for (int col = 0; col < block.cols; col++) {
                int quant = (row == 0 && col == 0) ? dcQuant : acQuant;
                // Only multiplies, so rounding error stays: the -2 above comes back as -20, not
                // -23.
                coeffs[col] *= quant;
            }
        }
    }

    /**
     * Averages the row above and the column left of the region, read from this same block, with
     * rounding. For example, a 4x4 region with both neighbours sums eight values, say 803, giving
     * (803 + 4) / 8 = 100. A region at row 0 and column 0 has no neighbours and gets 128.
     */
    static void predictDc(Block block, int row0, int col0, int rowCount, int colCount) {
        boolean hasLeft = col0 > 0;
        boolean hasTop = row0 > 0;

        int sum = 0;
        if (hasTop) {
            int[] topRow = block.data[row0 - 1];
            for (int col = 0; col < colCount; col++) {
                sum += topRow[col0 + col];
            }
        }
        if (hasLeft) {
            for (int row = 0; row < rowCount; row++) {
                sum += block.data[row0 + row][col0 - 1];
            }
        }

        int predicted;
        if (hasTop && hasLeft) {
            predicted = (sum + (colCount + rowCount) / 2) / (colCount + rowCount);
        } else if (hasTop) {
            predicted = (sum + colCount / 2) / colCount;
        } else if (hasLeft) {
            predicted = (sum + rowCount / 2) / rowCount;
        } else {
            predicted = 128;
        }

        block.fill(row0, col0, rowCount, colCount, CodecMath.clamp(predicted, 0, 255));
    }

    /** Subtract reference from source at (row0,col0), then apply forward DCT. */
    static Block subtractBlock(Block src, Block ref, int row0, int col0,
                               int rowCount, int colCount, Block scratch4, Block scratch8) {
        // 4x4 and 8x8 results reuse the caller's scratch blocks, so the next call of the same size
        // overwrites the returned block. The scratch blocks' rows and cols must match, since the
        // loop runs to result.rows and result.cols.
        Block result;
        if (colCount == 4 && rowCount == 4) {
            result = scratch4;
        } else if (colCount == 8 && rowCount == 8) {
            result = scratch8;
        } else {
            result = Block.create(rowCount, colCount);
        }

        for (int row = 0; row < result.rows; row++) {
            int[] d = result.data[row];
            int[] s = src.data[row0 + row];
            int[] r = ref.data[row0 + row];
            for (int col = 0; col < result.cols; col++) {
                d[col] = s[col0 + col] - r[col0 + col];
            }
        }

        Transform.forwardDct(result, rowCount, colCount);
        return result;
    }

    /** Apply inverse DCT to block, then add result to dest at (row0,col0) with clamping. */
    static void addBlock(Block dest, Block block, int row0, int col0, int rowCount, int colCount) {
        // Works in place, so the block holds samples, not coefficients, after this call.
        Transform.inverseDct(block, rowCount, colCount);
        for (int row = 0; row < rowCount; row++) {
            int[] d = dest.data[row0 + row];
            int[] s = block.data[row];
            for (int col = 0; col < colCount; col++) {
                d[col0 + col] = CodecMath.clamp(d[col0 + col] + s[col], 0, 255);
            }
        }
    }
}
