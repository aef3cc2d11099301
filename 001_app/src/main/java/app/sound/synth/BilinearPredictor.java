/*
 * Predicts a block at a fractional position by bilinear filtering in two passes: a horizontal pass
 * into a reused temporary buffer, then a vertical pass from that buffer into the destination.
 * weightedSample blends one sample with the sample at a given offset using a two-entry weight
 * pair, and predictBlock picks the pairs and orders the passes.
 */
package app.sound.synth;

final class BilinearPredictor
extends SubpixelPredictor {
    /**
     * Each pair sums to 128, so the shift by 7 in weightedSample keeps the scale. Example: {96,
     * 32} on samples 10 and 20 gives (960 + 640 + 64) >> 7 = 13.
     */
    static final int[][] WEIGHTS = new int[][]{{128, 0}, {112, 16}, {96, 32}, {80, 48}, {64, 64}, {48, 80}, {32, 96}, {16, 112}};
    static final MultiBlockFunction interpolator = new DefaultMultiBlockFunction();
    /**
     * 272 is 16 × 17, room for a 16-wide block plus the extra row the vertical pass reads.
     */
    private final WritableShortPointer tempBuffer = new WritableShortPointer(272);
    private final int width;
    private final int height;
    private int[] rowWeights;
    private int[] colWeights;

    BilinearPredictor(int lumaPredWidth, int lumaPredHeight) {
        this.width = lumaPredWidth;
        this.height = lumaPredHeight;
    }

    @Override
    protected final short weightedSample(ShortPointer pixels, int offset, int[] weights) {
        // Adds 64 to round to nearest before the shift.
        return (short)(pixels.get() * weights[0] + pixels.getRel(offset) * weights[1] + 64 >> 7);
    }

    @Override
    public final void predictBlock(ShortPointer pixels, int pixelsOffset, int yOffset, int xOffset, WritableShortPointer dst, int dstOffset) {
        this.rowWeights = BilinearPredictor.WEIGHTS[yOffset];
        this.colWeights = BilinearPredictor.WEIGHTS[xOffset];
        this.tempBuffer.rewind();
        // The first pass produces height + 1 rows because each output of the second pass blends a
        // row with the row below it.
        this.filterPass(pixels, this.tempBuffer, this.width, this.width, 1, this.height + 1, this.width, this.colWeights);
        this.filterPass(this.tempBuffer, dst, this.width, this.width, this.width, this.height, this.width, this.rowWeights);
    }
}
