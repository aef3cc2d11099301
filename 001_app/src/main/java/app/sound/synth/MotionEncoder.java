package app.sound.synth;

/**
 * The block functions the motion search runs with for the block size being searched.
 */
final class MotionEncoder {

    /**
     * Null until assigned, and nothing here sets it.
     */
    SubpixelVariance subpixelVariance;
}
