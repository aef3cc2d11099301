/*
 * Computes sums of absolute differences between a source block and a reference block, exposed as
 * BlockFunction and MultiBlockFunction constants for block sizes 16×16, 16×8, 8×16, 8×8 and 4×4.
 * The single-block constants return one sum; the x3, x8 and x4 variants fill a results array with
 * that many sums, one per successive reference position from SamplePointer.offsetBy, so a caller
 * can compare neighbouring candidates in one call. Every constant delegates to the private sad
 * helper with a fixed width and height.
 */
package app.sound.synth;

final class SadFunctions {
    static final BlockFunction sad16x16;
    static final BlockFunction sad16x8;
    static final BlockFunction sad8x16;
    static final BlockFunction sad8x8;
    static final BlockFunction sad4x4;
    static final MultiBlockFunction sad16x16x3;
    static final MultiBlockFunction sad16x8x3;
    static final MultiBlockFunction sad8x16x3;
    static final MultiBlockFunction sad8x8x3;
    static final MultiBlockFunction sad4x4x3;
    static final MultiBlockFunction sad16x16x8;
    static final MultiBlockFunction sad16x8x8;
    static final MultiBlockFunction sad8x16x8;
    static final MultiBlockFunction sad8x8x8;
    static final MultiBlockFunction sad4x4x8;
    static final MultiBlockFunction sad16x16x4;
    static final MultiBlockFunction sad16x8x4;
    static final MultiBlockFunction sad8x16x4;
    static final MultiBlockFunction sad8x8x4;
    static final MultiBlockFunction sad4x4x4;

    /**
     * Rows are addressed through separate strides for source and reference, so the two blocks may
     * sit in buffers of different widths. Example: a 4×4 block where every sample differs by 3
     * gives 16 × 3 = 48, and identical blocks give 0.
     */
    private static int sad(SamplePointer src, int sStride, SamplePointer ref, int rStride, int width, int height) {
        int i;
        int res = 0;
        for (i = 0; i < height; ++i) {
            int rb2 = i * sStride;
            int rb = i * rStride;
            for (int j = 0; j < width; ++j) {
                res += Math.abs(src.getRel(rb2 + j) - ref.getRel(rb + j));
            }
        }
        return res;
    }

    /**
     * results needs at least count entries; entry i is the sum against ref moved by i through
     * offsetBy while the source stays fixed. Each entry is a full independent sum, so work grows
     * linearly with count.
     */
    private static void sadArray(SamplePointer src, int sStride, SamplePointer ref, int rStride, int[] sad, int width, int height, int count) {
        for (int i = 0; i < count; ++i) {
            sad[i] = SadFunctions.sad(src, sStride, SamplePointer.offsetBy(ref, i), rStride, width, height);
        }
    }

    static {
        // Width comes before height, so sad16x8 covers 8 rows of 16 samples.
        sad16x16 = (src, srcStride, ref, refStride) -> SadFunctions.sad(src, srcStride, ref, refStride, 16, 16);
        sad16x8 = (src, srcStride, ref, refStride) -> SadFunctions.sad(src, srcStride, ref, refStride, 16, 8);
        sad8x16 = (src, srcStride, ref, refStride) -> SadFunctions.sad(src, srcStride, ref, refStride, 8, 16);
        sad8x8 = (src, srcStride, ref, refStride) -> SadFunctions.sad(src, srcStride, ref, refStride, 8, 8);
        sad4x4 = (src, srcStride, ref, refStride) -> SadFunctions.sad(src, srcStride, ref, refStride, 4, 4);
        // Each x3 variant writes 3 results, index 0 being the unshifted reference.
        sad16x16x3 = (src, srcStride, ref, refStride, results) -> SadFunctions.sadArray(src, srcStride, ref, refStride, results, 16, 16, 3);
        sad16x8x3 = (src, srcStride, ref, refStride, results) -> SadFunctions.sadArray(src, srcStride, ref, refStride, results, 16, 8, 3);
        sad8x16x3 = (src, srcStride, ref, refStride, results) -> SadFunctions.sadArray(src, srcStride, ref, refStride, results, 8, 16, 3);
        sad8x8x3 = (src, srcStride, ref, refStride, results) -> SadFunctions.sadArray(src, srcStride, ref, refStride, results, 8, 8, 3);
        sad4x4x3 = (src, srcStride, ref, refStride, results) -> SadFunctions.sadArray(src, srcStride, ref, refStride, results, 4, 4, 3);
        // Each x8 variant writes 8 results, for eight successive reference positions.
        sad16x16x8 = (src, srcStride, ref, refStride, results) -> SadFunctions.sadArray(src, srcStride, ref, refStride, results, 16, 16, 8);
        sad16x8x8 = (src, srcStride, ref, refStride, results) -> SadFunctions.sadArray(src, srcStride, ref, refStride, results, 16, 8, 8);
        sad8x16x8 = (src, srcStride, ref, refStride, results) -> SadFunctions.sadArray(src, srcStride, ref, refStride, results, 8, 16, 8);
        sad8x8x8 = (src, srcStride, ref, refStride, results) -> SadFunctions.sadArray(src, srcStride, ref, refStride, results, 8, 8, 8);
        sad4x4x8 = (src, srcStride, ref, refStride, results) -> SadFunctions.sadArray(src, srcStride, ref, refStride, results, 4, 4, 8);
        // Each x4 variant writes 4 results.
        sad16x16x4 = (src, srcStride, ref, refStride, results) -> SadFunctions.sadArray(src, srcStride, ref, refStride, results, 16, 16, 4);
        sad16x8x4 = (src, srcStride, ref, refStride, results) -> SadFunctions.sadArray(src, srcStride, ref, refStride, results, 16, 8, 4);
        sad8x16x4 = (src, srcStride, ref, refStride, results) -> SadFunctions.sadArray(src, srcStride, ref, refStride, results, 8, 16, 4);
        sad8x8x4 = (src, srcStride, ref, refStride, results) -> SadFunctions.sadArray(src, srcStride, ref, refStride, results, 8, 8, 4);
        sad4x4x4 = (src, srcStride, ref, refStride, results) -> SadFunctions.sadArray(src, srcStride, ref, refStride, results, 4, 4, 4);
    }
}
