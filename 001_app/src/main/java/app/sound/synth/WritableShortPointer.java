package app.sound.synth;

/**
 * Read and write cursor over 16-bit samples that can go back to where it started.
 */
class WritableShortPointer extends ShortPointer {

    private final int start;

    WritableShortPointer(final int size) {
        this(new short[size], 0);
    }

    WritableShortPointer(final short[] data, final int position) {
        super(data, position);
        start = position;
    }

    /** goes back to the position the cursor was made at */
    final void rewind() {
        position = start;
    }
}
