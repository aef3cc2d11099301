package image.decode;

/** Reads the pixels of one image. */
public interface PixelReader {

    /** the pixel at x, y as non-premultiplied 0xAARRGGBB */
    int getPixel(int x, int y);
}
