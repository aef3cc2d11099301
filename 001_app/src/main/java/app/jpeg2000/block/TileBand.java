/*
 * Holds one band's bounds, a type byte fixed at construction, two lists created empty, step sizes
 * and precision; BitPlaneDecoder picks its context table from type 3, 2 or any other value.
 */
package app.jpeg2000.block;

import java.util.ArrayList;
import java.util.List;

public final class TileBand {

    public int minX;
    public int minY;
    public int maxX;
    public int maxY;
    public final byte type;
    public final List blocks;
    public final List codeBlocks;
    public float[] stepSizes;
    public int precision;

    public TileBand(final byte type) {
        super();
        this.blocks = new ArrayList();
        this.codeBlocks = new ArrayList();
        this.type = type;
    }

    @Override
    public final String toString() {
        return "TileBand{x0=" + this.minX + ", y0=" + this.minY + ", x1=" + this.maxX + ", y1=" + this.maxY + ", type=" + this.type + '}';
    }
}
