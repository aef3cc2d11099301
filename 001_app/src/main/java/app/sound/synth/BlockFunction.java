package app.sound.synth;

/**
 * A cost over one block of source samples against reference samples, each read at its own stride.
 */
@FunctionalInterface
interface BlockFunction {

    /**
     * Each stride steps from one row to the next in its own samples.
     */
    int apply(SamplePointer src, int srcStride, SamplePointer ref, int refStride);
}
