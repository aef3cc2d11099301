/*
 * Settings for an LZW codec: image width and height, bit depth, transparency, interlace and
 * progressive flags, and a quality value, in decompress mode.
 */
package app.image.codec3;

public final class LzwParams extends CodecParams {
    private final int width, height, quality;
    private int bitDepth;
    private boolean transparent, interlaced, progressive;

    public LzwParams(final int width, final int height, final int rawWidth, final int bitDepth, final boolean transparent, final boolean interlaced, final boolean progressive, final int quality) {
        // A rawWidth of -1 keeps the plain width; any other value replaces it, so width 100 with
        // rawWidth 104 stores 104.
        this.width = rawWidth == -1 ? width : rawWidth;
        this.height = height;

        this.bitDepth = bitDepth;
        this.transparent = transparent;
        this.interlaced = interlaced;
        this.progressive = progressive;

        mode = CodecMode.DECOMPRESS;
        this.quality = quality;
    }

    /**
     * Short form for width and height only: bit depth stays 0, all three flags stay false and
     * quality is 1.
     */
    public LzwParams(final int width, final int height) {
        this.width = width;
        this.height = height;

        mode = CodecMode.DECOMPRESS;
        this.quality = 1;
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    public final boolean isInterlaced() {
        return interlaced;
    }

    public final boolean isProgressive() {
        return progressive;
    }

    public final boolean isTransparent() {
        return transparent;
    }

    public final int getBitDepth() {
        return bitDepth;
    }

    public final int getQuality() {
        return quality;
    }
}
