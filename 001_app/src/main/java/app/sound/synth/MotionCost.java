package app.sound.synth;

/**
 * Rate cost of motion vectors.
 */
final class MotionCost {

    private MotionCost() {
    }

    /**
     * The cost of a vector difference in half units looked up in the row and column cost tables
     * (centred pointers, so negative differences index backwards), weighted by the error per bit
     * and scaled down by 256 with rounding.
     */
    static int errorCost(final int rowDiff, final int colDiff, final ShortPointer[] costs, final int errorPerBit) {
        // >> 1 rounds down, so -3 gives -2. A table sum of 300 with errorPerBit 4 gives (1200 +
        // 128) >> 8 = 5.
        return ((costs[0].getRel(rowDiff >> 1) + costs[1].getRel(colDiff >> 1)) * errorPerBit + 128) >> 8;
    }
}
