/*
 * Compression choices for TIFF output, looked up by exact constant name.
 */
package image.tiff.options;

public enum TiffCompression {
    NONE,
    DEFLATE,
    DEFLATE_BETTER_COMPRESSION,
    DEFLATE_BETTER_SPEED,
    LZW,
    JPEG;

    public static TiffCompression[] copyValues() {
        return TiffCompression.values().clone();
    }

    public static TiffCompression fromName(final String s) {
        // The name is case-sensitive. An unknown name throws IllegalArgumentException and null
        // throws NullPointerException.
        return Enum.valueOf(TiffCompression.class, s);
    }
}
