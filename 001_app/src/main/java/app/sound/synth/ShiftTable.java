package app.sound.synth;

/** Subsampling shifts of the Y, U and V planes (4:2:0): chroma is half as wide and half as high. */
final class ShiftTable {

    /**
     * Index 0 is Y, 1 is U and 2 is V, and a shift of 1 halves 640 to 320.
     */
    static final int[] widthShift = {0, 1, 1};
    static final int[] heightShift = {0, 1, 1};

    private ShiftTable() {
    }
}
