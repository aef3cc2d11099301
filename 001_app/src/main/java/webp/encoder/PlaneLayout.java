package webp.encoder;

/**
 * Which buffer each of the Y, U and V planes goes into, and how far each is subsampled.
 */
final class PlaneLayout {

    /** YUV 4:2:0 in three separate planes */
    static final PlaneLayout DEFAULT = new PlaneLayout(new int[]{0, 1, 2}, new int[]{0, 1, 1}, new int[]{0, 1, 1});

    /**
     * All three arrays are indexed Y = 0, U = 1, V = 2. A shift of 1 halves that plane's size,
     * rounded up by Frame.
     */
    final int[] planeIndex;
    final int[] shiftX;
    final int[] shiftY;

    private PlaneLayout(final int[] planeIndex, final int[] shiftX, final int[] shiftY) {
        this.planeIndex = planeIndex;
        this.shiftX = shiftX;
        this.shiftY = shiftY;
    }
}
