package app.sound.synth;

/**
 * A motion vector or search step in quarter samples.
 */
final class MotionVector {

    /**
     * Both parts are final, so a changed vector needs a new instance.
     */
    final int row;
    final int col;

    MotionVector(final int row, final int col) {
        this.row = row;
        this.col = col;
    }
}
