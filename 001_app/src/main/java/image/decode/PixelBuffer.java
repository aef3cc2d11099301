package image.decode;

import java.awt.image.BufferedImage;

/** Collects decoded samples, one pixel or all at once, and gives them back as an image. */
public interface PixelBuffer {

    void setPixel(int x, int y, int value);

    BufferedImage toImage();

    /**
     * Supplies every sample in one array, the alternative to setPixel calls.
     */
    void setData(byte[] data);
}
