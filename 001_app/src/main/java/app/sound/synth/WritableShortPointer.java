package app.sound.synth;

/**
 * Read and write cursor over 16-bit samples that can go back to where it started.
 */
class WritableShortPointer extends ShortPointer {

    /**
     * Fixed at construction, so rewind ignores later moves and marks.
     */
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

    /** a cursor count samples further on over the same samples */
    final WritableShortPointer shifted(final int count) {
        // All three return a new BlockWriter sharing data, and this cursor does not move.
        return select(count);
    }

    /** a cursor on the element index places on (C's &p[index]), sharing the samples */
    final BlockWriter select(final int index) {
        return new BlockWriter(data, position + index);
    }

    /** a cursor count samples further on, sharing the samples */
    final BlockWriter offset(final int count) {
        return select(count);
    }
}
