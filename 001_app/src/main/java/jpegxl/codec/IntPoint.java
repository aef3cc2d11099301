package jpegxl.codec;

/** An integer 2-D point or shift pair. */
final class IntPoint {

    final int x;
    final int y;

    IntPoint() {
        this(0, 0);
    }

    IntPoint(final int x, final int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * A new point; neither input changes, e.g. (1, 1) minus (0, 1) gives (1, 0).
     */
    IntPoint minus(final IntPoint other) {
        return new IntPoint(x - other.x, y - other.y);
    }
}
