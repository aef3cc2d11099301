package app.jpeg2000.block;

import java.awt.Rectangle;

/**
 * Block rectangles per level together with the minimum sizes and maximum counts
 */
final class LayerBounds {

    /**
     * This is indexed by level. Entry 0 gets the largest scale factor.
     */
    Rectangle[] sizes;
    int minX;
    int minY;
    int maxWidth;
    int maxHeight;
}
