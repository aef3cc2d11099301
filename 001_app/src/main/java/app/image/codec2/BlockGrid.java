/*
 * Row-major grid of Block objects. Every slot gets its own new Block at construction, so lookups
 * never see null, and width is the number of columns.
 */
package app.image.codec2;

final class BlockGrid {
    final int width;
    final Block[] blocks;

    BlockGrid(int cells, int totalBlock, int blockShift) {
        this.width = cells;
        // The array holds cells × totalBlock slots; for example, 10 columns and 4 rows give 40
        // blocks.
        int length = totalBlock * cells;
        blocks = new Block[length];
        for (int i = 0; i < length; i++) {
            blocks[i] = new Block();
        }
    }

}
