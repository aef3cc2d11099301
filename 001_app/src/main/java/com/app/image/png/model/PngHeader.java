package com.app.image.png.model;

import java.awt.color.ColorSpace;

/** What PngDecoder reads from the IHDR, PLTE, tRNS and iCCP chunks of a PNG. */
public final class PngHeader {

    public int width;
    public int height;
    public int bitDepth;
    public int colorType;
    public int compressionMethod;
    public int filterMethod;
    public int interlaceMethod;
    public int profileCompression;
    /** from iCCP, null when the file has none */
    public ColorSpace colorSpace;
    /** the raw tRNS chunk */
    public byte[] transparency;
    public byte[] paletteR;
    public byte[] paletteG;
    public byte[] paletteB;
    public byte[] rowFilters;

    /** samples per pixel of the colour type (gray 1, RGB 3, palette 1, gray+alpha 2, RGBA 4) */
    public int channels() {
        // Colour type 2 gives 3, 4 gives 2 and 6 gives 4; gray 0, palette 3 and any unknown value
        // fall to 1.
        return switch (colorType) {
            case 2 -> 3;
            case 4 -> 2;
            case 6 -> 4;
            default -> 1;
        };
    }

    /** the bytes of one whole (not interlaced) scanline, without its filter byte */
    public int bytesPerPixel() {
        // Rounds a part-filled last byte up, e.g. width 10 at bit depth 4 with one channel gives
        // (40 + 7) / 8 = 5.
        return (width * bitDepth * channels() + 7) / 8;
    }
}
