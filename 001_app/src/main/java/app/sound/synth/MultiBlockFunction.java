package app.sound.synth;

/**
 * A block cost at several reference positions, written into results.
 */
@FunctionalInterface
interface MultiBlockFunction {

    /**
     * results needs one slot per position the implementation tests.
     */
    void apply(SamplePointer src, int srcStride, SamplePointer ref, int refStride, int[] results);
}
