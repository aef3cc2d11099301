/*
 * Row-major grid of Cell objects whose shift turns a pixel coordinate into a cell coordinate; with
 * shift 4, pixel x=35 is column 2.
 */
package app.image.codec2;

final class CellGrid {
    final int shift;
    final int width;
    final Cell[] cells;

    CellGrid(int cells, int totalCell, int cellShift) {
        this.width = cells;
        this.shift = cellShift;
        int length = totalCell * cells;
        this.cells = new Cell[length];
        for (int i = 0; i < length; i++) {
            this.cells[i] = new Cell();
        }
    }
}
