package app.image.pixel;

import image.decode.PixelReader;

import java.awt.image.BufferedImage;
import java.awt.image.ComponentSampleModel;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.SinglePixelPackedSampleModel;

/**
 * Base of the readers that take pixels straight from the image's data array: index(x, y) is the
 * array index of the pixel's first element, also for a sub-image that shares a larger raster.
 */
abstract class RasterPixelReader implements PixelReader {

    private final int offset;
    private final int stride;
    private final int pixelStride;

    RasterPixelReader(final BufferedImage image) {
        final Raster raster = image.getRaster();
        final SampleModel model = raster.getSampleModel();
        // Component models store each pixel across pixelStride elements. Any other model is cast
        // as a packed model with one element per pixel.
        if (model instanceof ComponentSampleModel) {
            stride = ((ComponentSampleModel) model).getScanlineStride();
            pixelStride = ((ComponentSampleModel) model).getPixelStride();
        } else {
            stride = ((SinglePixelPackedSampleModel) model).getScanlineStride();
            pixelStride = 1;
        }
        // For a sub-image the translation is the negative of its position, so subtracting it moves
        // the origin. Example: a child at (10, 5) with stride 300 and pixel stride 3 adds 1500 +
        // 30.
        offset = raster.getDataBuffer().getOffset() - raster.getSampleModelTranslateY() * stride
                - raster.getSampleModelTranslateX() * pixelStride;
    }

    final int index(final int x, final int y) {
        return offset + y * stride + x * pixelStride;
    }

    /** undoes premultiplication of one 8-bit colour component */
    static int unpremultiply(final int c, final int a) {
        // Alpha 0 has no recoverable colour, so it gives 0. Rounding can go above 255, hence the
        // cap.
        return a == 0 ? 0 : Math.min(255, (int) (c * 255.0f / a + 0.5f));
    }

    /** widens a component of max + 1 levels to 0..255 */
    static int scale(final int c, final int max) {
        // Rounds to the nearest level. Example: with max 31, a value of 31 gives 255 and 16 gives
        // 132.
        return (int) (c * (255.0f / max) + 0.5f);
    }
}
