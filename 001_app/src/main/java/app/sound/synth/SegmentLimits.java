package app.sound.synth;

/**
 * Per-segment feature kinds: quantizer and loop filter level.
 */
final class SegmentLimits {

    /**
     * One kind each for the quantizer and the loop filter level.
     */
    static final int COUNT = 2;

    private SegmentLimits() {
    }
}
