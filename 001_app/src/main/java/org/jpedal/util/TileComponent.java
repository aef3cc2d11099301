package org.jpedal.util;

import java.util.ArrayList;
import java.util.List;

/**
 * One component of a JPEG 2000 tile: its area on the component grid, its samples while they are
 * encoded and its resolution levels.
 */
public final class TileComponent {

    public int x0;
    public int y0;
    public int x1;
    public int y1;
    /**
     * Not allocated here; it stays null until a caller assigns it.
     */
    public float[] samples;
    /** TileGrid per resolution level, lowest first */
    public final List entries = new ArrayList();
}
