package org.jpedal.util.store.values;

import java.util.Arrays;

/**
 * A growing table of int rows (the colours of the text blocks of a page), filled while a page is
 * decoded and read once the page is done.
 */
public final class ColorTable {

    private int[][] data = new int[16][];

    private int count;

    public void add(final int[] value) {
        if (count == data.length) {
            // Doubling keeps adds cheap on average: 16 slots grow to 32, then 64.
            data = Arrays.copyOf(data, count * 2);
        }
        // The row is stored as given, so later changes to it show in the table.
        data[count++] = value;
    }

    /** cuts the table to the rows added */
    public void trim() {
        data = Arrays.copyOf(data, count);
    }

    public int[][] getData() {
        return data;
    }
}
