package org.jpedal.util.store;

import java.util.Arrays;

/**
 * A growing table of strings (the layers or labels of the text blocks of a page), filled while a page
 * is decoded and read once the page is done.
 */
public final class StringTable {

    private String[] data = new String[16];

    private int count;

    public void add(final String value) {
        if (count == data.length) {
            // Doubling keeps adds cheap on average: 16 slots grow to 32, then 64.
            data = Arrays.copyOf(data, count * 2);
        }
        data[count++] = value;
    }

    /** cuts the table to the entries added */
    public void trim() {
        data = Arrays.copyOf(data, count);
    }

    /**
     * Before trim the array is longer than the count, and its unused slots hold null.
     */
    public String[] getData() {
        return data;
    }
}
