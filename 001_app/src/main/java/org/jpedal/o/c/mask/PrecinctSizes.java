package org.jpedal.o.c.mask;

/**
 * Precinct sizes of one JPEG 2000 precinct on the full-resolution grid, per resolution level
 * {width, height}.
 */
public final class PrecinctSizes {

    public int[][] sizes;
}
