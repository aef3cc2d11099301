package app.sound.synth;

/**
 * Read cursor over a block of 16-bit samples or coefficients.
 */
public class BlockReader {

    protected final short[] data;
    protected int position;
    private int mark;

    /**
     * The initial position is not kept, and reset before mark() goes to index 0.
     */
    public BlockReader(final short[] data, final int position) {
        this.data = data;
        this.position = position;
    }

    /** remembers the current position for reset */
    public final void mark() {
        mark = position;
    }

    /** goes back to the marked position */
    public final void reset() {
        position = mark;
    }

    public final short get() {
        return data[position];
    }

    /** the value at a position relative to the cursor */
    public final short get(final int relative) {
        // relative may be negative, but the array bounds still apply.
        return data[position + relative];
    }

    public final void move(final int count) {
        position += count;
    }
}
