package org.jpedal.decode;

/**
 * JP2 component mapping (cmap box): per channel the component, the mapping type and the palette
 * column.
 */
public final class m {

    public int[] a;
    public int[] b;
    public int[] c;
}
