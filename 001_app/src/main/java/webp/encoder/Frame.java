/*
 * Holds a picture's size and one byte array per plane, and gives each plane's row length and row
 * count from the layout's subsampling shifts.
 */
package webp.encoder;

/**
 * Planar YUV picture; the chroma planes are rounded up to cover odd sizes.
 */
final class Frame {

    final int width;
    final int height;
    final byte[][] planes;
    private final PlaneLayout layout;

    Frame(final int width, final int height, final byte[][] planes, final PlaneLayout layout) {
        this.width = width;
        this.height = height;
        this.planes = planes;
        this.layout = layout;
    }

    /**
     * Divides by the subsampling factor, rounding up: width 7 with shift 1 gives (7 + 1) >> 1 = 4.
     */
    int stride(final int plane) {
        final int shift = layout.shiftX[plane];
        return (width + (1 << shift) - 1) >> shift;
    }

    int planeHeight(final int plane) {
        final int shift = layout.shiftY[plane];
        return (height + (1 << shift) - 1) >> shift;
    }
}
