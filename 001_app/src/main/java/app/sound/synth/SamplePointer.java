package app.sound.synth;

/**
 * Reads samples relative to a position.
 */
@FunctionalInterface
interface SamplePointer {

    short getRel(int relative);

    /** a pointer count samples further on over the same samples */
    static SamplePointer offsetBy(final SamplePointer pointer, final int count) {
        // Offsets add up: offsetBy(p, 2).getRel(-1) reads p.getRel(1).
        return relative -> pointer.getRel(count + relative);
    }
}
