package org.jpedal.j;

/**
 * JPEG frame values the scan decoder reads.
 */
public final class a_2 {

    /** MCUs per line */
    public int d;

    /** MCUs per column */
    public int e;

    /** progressive (SOF2) frame */
    public boolean f_3;
}
