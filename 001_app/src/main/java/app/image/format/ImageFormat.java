/*
 * Lists the image formats; copyValues gives each caller its own array.
 */
package app.image.format;

public enum ImageFormat {
    AVIF, BMP, GIF, HEIC, JPEG2000, JPEG, PDF, PNG, TIFF, WEBP;

    public static ImageFormat[] copyValues() {
        return values().clone();
    }
}
