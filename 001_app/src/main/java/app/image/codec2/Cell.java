/*
 * Holds no data; CellGrid creates one per slot.
 */
package app.image.codec2;

/**
 *  网格单元对应的数据结构。
 *
 */
final class Cell {
    Cell() {

    }
}
