package app.image.pixel;

import image.decode.PixelReader;

import java.awt.image.BufferedImage;

/** Reads any other image through its colour model (getRGB). */
public final class DefaultPixelReader implements PixelReader {

    private final BufferedImage image;

    public DefaultPixelReader(final BufferedImage image) {
        this.image = image;
    }

    @Override
    public int getPixel(final int x, final int y) {
        // getRGB returns default sRGB ARGB, converting through the colour model for any image
        // type.
        return image.getRGB(x, y);
    }
}
