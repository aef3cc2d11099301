package app.image.codec;

/** A rows x cols block of samples or coefficients, one int array per row. */
final class Block {

    final int rows;
    final int cols;
    final int[][] data;

    private Block(final int rows, final int cols) {
        this.rows = rows;
        this.cols = cols;
        // Each row is its own array, zero-filled on creation.
        this.data = new int[rows][cols];
    }

    static Block create(final int rows, final int cols) {
        return new Block(rows, cols);
    }

    /** sets rowCount x colCount values from (row0, col0) to value */
    void fill(final int row0, final int col0, final int rowCount, final int colCount, final int value) {
        // The rectangle must lie inside the block, or the array access throws.
        for (int row = row0; row < row0 + rowCount; row++) {
            java.util.Arrays.fill(data[row], col0, col0 + colCount, value);
        }
    }

    Block copy() {
        // The copy gets its own row arrays, so later writes to either block never reach the other.
        final Block copy = new Block(rows, cols);
        copyTo(copy);
        return copy;
    }

    /** copies this block's values into dest, which has at least this block's size */
    void copyTo(final Block dest) {
        // Copies only this block's cols per row; a smaller dest throws.
        for (int row = 0; row < rows; row++) {
            System.arraycopy(data[row], 0, dest.data[row], 0, cols);
        }
    }
}
