package app.sound.synth;

/**
 * The whole-macroblock search step: 16x16 SADs at three neighbouring reference positions.
 */
final class DefaultMultiBlockFunction implements MultiBlockFunction {

    @Override
    public void apply(final SamplePointer src, final int srcStride, final SamplePointer ref, final int refStride, final int[] results) {
        // results receives one SAD per position, so it needs at least three slots.
        SadFunctions.sad16x16x3.apply(src, srcStride, ref, refStride, results);
    }
}
