package app.sound.synth;

/**
 * Predicts a block at a fractional sample position by two weighted filter passes.
 */
abstract class SubpixelPredictor {

    /** one filtered sample from the samples at and after the pointer */
    protected abstract short weightedSample(ShortPointer pixels, int offset, int[] weights);

    public abstract void predictBlock(ShortPointer pixels, int pixelsOffset, int yOffset, int xOffset, WritableShortPointer dst, int dstOffset);

    /**
     * Filters rows by cols samples, read from src's position at srcStride and written from dst's
     * position at dstStride; offset is handed on to weightedSample.
     */
    protected final void filterPass(final ShortPointer src, final WritableShortPointer dst, final int srcStride, final int dstStride,
                                    final int offset, final int rows, final int cols, final int[] weights) {
        for (int r = 0; r < rows; r++) {
            // A fresh cursor per row leaves src's position untouched, and each row starts
            // srcStride further on.
            final ShortPointer at = new ShortPointer(src.data, src.position + r * srcStride);
            final int out = dst.position + r * dstStride;
            for (int c = 0; c < cols; c++) {
                // Writes go straight into dst's array, so dst's position never moves.
                dst.data[out + c] = weightedSample(at, offset, weights);
                at.move(1);
            }
        }
    }
}
