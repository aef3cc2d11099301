package app.sound.synth;

/**
 * Variance of a block predicted at a fractional position (eighth samples) against the source.
 */
@FunctionalInterface
interface SubpixelVariance {

    /**
     * The result goes into result, not a return value.
     */
    void compute(ShortPointer pred, int predStride, int xOffset, int yOffset, ShortPointer src, int srcStride, VarianceResult result);
}
