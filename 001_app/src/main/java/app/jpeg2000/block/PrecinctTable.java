package app.jpeg2000.block;

import org.jpedal.o.c.mask.PrecinctSizes;

/**
 * Pre-computed map of precinct pixel sizes per block
 */
final class PrecinctTable {

    /**
     * precincts is indexed by precinct, while the min and max values span all of them.
     */
    public PrecinctSizes[] precincts;
    public int minX;
    public int minY;
    public int maxWidth;
    public int maxHeight;
}
