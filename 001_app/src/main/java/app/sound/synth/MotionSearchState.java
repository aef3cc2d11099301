/*
 * Carries the state of a sub-pixel motion refinement: current and anchor positions, search bounds,
 * source and reference buffers, and the best candidate so far. evaluateOffset turns a pattern
 * offset into a candidate position, checks it against the bounds and passes it to evaluateSubpel,
 * which scores variance plus vector cost and records the minimum through keepIfBetter; commitBest
 * then moves the current position to the winner. bestCost must be set before evaluating, since
 * only strictly lower costs replace it.
 */
package app.sound.synth;

final class MotionSearchState {
    static final MotionVector[] crossOffsets;
    static final MotionVector[] diagonalOffsets;
    static final int[] subpelSteps;
    MotionEncoder encoder;
    int currentRow;
    int currentCol;
    int anchorRow;
    int anchorCol;
    int minRow;
    int maxRow;
    int minCol;
    int maxCol;
    BlockInput block;
    ShortPointer[] samples;
    int rateScale;
    int stride;
    WritableShortPointer refBuffer;
    WritableShortPointer srcBuffer;
    long bestCost;
    short bestRow;
    short bestCol;
    private VarianceResult scratch = new VarianceResult();
    final VarianceResult bestResult = new VarianceResult();
    final long[] candidateCosts;

    final void commitBest() {
        this.currentRow = this.bestRow;
        this.currentCol = this.bestCol;
    }

    /**
     * The strict comparison keeps the earlier candidate on ties; the variance and SSE from the
     * latest scoring are copied so bestResult matches bestRow and bestCol.
     */
    private void keepIfBetter(long cost, short row, short col) {
        if (cost < this.bestCost) {
            this.bestCost = cost;
            this.bestRow = row;
            this.bestCol = col;
            this.bestResult.variance = this.scratch.variance;
            this.bestResult.sse = this.scratch.sse;
        }
    }

    final long evaluateSubpel(WritableShortPointer predicted, int row, int col, short evalRow, short evalCol) {
        this.encoder.subpixelVariance.compute(predicted, 32, row, col, this.srcBuffer, this.block.srcStride, this.scratch);
        // Cost is the prediction variance plus the rate cost of the vector's distance from the
        // anchor; for example, variance 500 plus error cost 40 gives 540.
        long cost = this.scratch.variance + MotionCost.errorCost(evalRow - this.anchorRow, evalCol - this.anchorCol, this.samples, this.rateScale);
        this.keepIfBetter(cost, evalRow, evalCol);
        return cost;
    }

    final long evaluateOffset(MotionVector pt, short scale) {
        short r = (short)(this.currentCol - pt.col / scale);
        short c = (short)(this.currentRow - pt.row / scale);
        if (r >= this.minCol && r <= this.maxCol && c >= this.minRow && c <= this.maxRow) {
            // The whole-sample part is (c >> 2) rows of 32 samples plus (r >> 2) columns, and the
            // low two bits become fractional offsets 0, 2, 4 or 6. Example: c = 9, r = 6 gives
            // offset 2 × 32 + 1 and fractions 4 from r and 2 from c.
            WritableShortPointer predicted = this.refBuffer.shifted((c >> 2 << 5) + (r >> 2) - this.stride);
            return this.evaluateSubpel(predicted, (r & 3) << 1, (c & 3) << 1, c, r);
        }
        // Out-of-range candidates return this large cost without touching the best fields.
        return Integer.MAX_VALUE;
    }

    static {
        crossOffsets = new MotionVector[]{new MotionVector(0, -2), new MotionVector(0, 2), new MotionVector(-2, 0), new MotionVector(2, 0)};
        diagonalOffsets = new MotionVector[]{new MotionVector(-2, -2), new MotionVector(-2, 2), new MotionVector(2, -2), new MotionVector(2, 2)};
        subpelSteps = new int[]{4, 4};
    }

    MotionSearchState() {
        // One cost slot per cross offset, four in all.
        this.candidateCosts = new long[crossOffsets.length];
    }
}
