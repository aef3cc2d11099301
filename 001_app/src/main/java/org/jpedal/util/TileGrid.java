package org.jpedal.util;

import app.jpeg2000.block.PrecinctInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * One resolution level of a JPEG 2000 tile component: its area, its precinct partition and its
 * subbands.
 */
public final class TileGrid {

    public int x0;
    public int y0;
    public int x1;
    public int y1;
    public PrecinctInfo layout;
    /** TileBand per subband */
    public final List bands = new ArrayList();

    /**
     * x1 and y1 lie one past the area, so x0 4 and x1 10 give a width of 6.
     */
    public int width() {
        return x1 - x0;
    }

    public int height() {
        return y1 - y0;
    }
}
