/*
 * Holds width and a flat array of width * h int cells, each set to -1 on construction, plus a
 * public cursor.
 */
package app.jpeg2000.block;

final class IndexGrid {

    public final int width;
    public final int[] cells;
    public int cursor;

    IndexGrid(final int w, final int h) {
        super();
        this.width = w;
        this.cells = new int[w * h];
        for (int i = 0, n = this.cells.length; i < n; ++i) {
            this.cells[i] = -1;
        }
    }
}
