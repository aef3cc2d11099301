package org.jpedal.image;

import app.jpeg2000.block.TagTreeDecoder;
import app.jpeg2000.block.TagTreeEncoder;

/**
 * The code blocks of one precinct in a JPEG 2000 subband, as a range of block indices, with the
 * tag trees the packet headers of the precinct are read with.
 */
public final class CellBounds {

    /**
     * Indices counted in code blocks of the subband, not in samples.
     */
    public int minX;
    public int minY;
    public int maxX;
    public int maxY;
    /** code-block inclusion */
    public TagTreeDecoder inclusion;
    /** zero bit-planes */
    public TagTreeEncoder zeroPlanes;
}
