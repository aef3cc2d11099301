package app.sound.synth;

/**
 * Variance of a prediction against the source, and its sum of squared errors.
 */
final class VarianceResult {

    /**
     * Plain mutable fields, filled through SubpixelVariance.compute.
     */
    int variance;
    int sse;
}
