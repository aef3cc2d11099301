package org.jpedal.util;

import app.jpeg2000.block.BlockIterator;

import java.util.ArrayList;
import java.util.List;

import org.jpedal.decode.BoundsData;
import org.jpedal.image.color.ImageComponent;

/**
 * A JPEG 2000 tile: its area, coding style, quantization, packet order and components.
 */
public final class Tile {

    /**
     * Fields are public and unchecked; nothing here keeps x0 <= x1 or y0 <= y1.
     */
    public int x0;
    public int y0;
    public int x1;
    public int y1;
    public BoundsData header;
    public ImageComponent quantization;
    public ImageComponent[] componentQuantization;
    /** Isot */
    public int index;
    /** TPsot */
    public int part;
    /** offset where the tile-part data ends */
    public int end;
    public BlockIterator iterator;
    /** TileComponent per component */
    public final List components = new ArrayList();
}
