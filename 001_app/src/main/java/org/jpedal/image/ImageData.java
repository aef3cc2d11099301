package org.jpedal.image;

/**
 * JP2 palette (pclr box).
 */
public final class ImageData {

    /**
     * values has entries rows of columns values each; depths shares the column index.
     */
    public int entries;
    public int columns;
    /** bit depth of every column */
    public int[] depths;
    /** [entry][column] */
    public int[][] values;
}
