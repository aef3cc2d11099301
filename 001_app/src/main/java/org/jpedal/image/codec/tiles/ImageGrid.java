package org.jpedal.image.codec.tiles;

/**
 * JPEG 2000 image and tile size (SIZ marker segment): the reference grid, the tiling and the
 * components.
 */
public final class ImageGrid {

    /** Rsiz, the capabilities */
    public int capabilities;
    /** Xsiz, Ysiz: right and bottom edge of the image area */
    public int x1;
    public int y1;
    /** XOsiz, YOsiz: left and top edge of the image area */
    public int x0;
    /**
     * Width is x1 - x0 and height is y1 - y0: an x0 of 10 and an x1 of 110 give 100 columns.
     */
    public int y0;
    /** XTsiz, YTsiz */
    public int tileWidth;
    public int tileHeight;
    /** XTOsiz, YTOsiz: origin of the first tile */
    public int tileX0;
    public int tileY0;
    /** Csiz */
    public int numComponents;
    /** per component {Ssiz (signed bit and depth - 1), XRsiz, YRsiz} */
    public int[][] subsampling;
}
