package app.sound.synth;

/**
 * Read and write cursor over a block of 16-bit samples or coefficients.
 */
public class BlockWriter extends WritableShortPointer {

    public BlockWriter(final int size) {
        // Starts at index 0 on a zeroed array of size samples.
        super(new short[size], 0);
    }

    public BlockWriter(final short[] data, final int position) {
        super(data, position);
    }

    public final void set(final short value) {
        data[position] = value;
    }

    /** sets the value at a position relative to the cursor */
    public final void set(final int relative, final short value) {
        data[position + relative] = value;
    }

    /** sets the value and moves on by one */
    public final void put(final short value) {
        data[position++] = value;
    }

    /** a second cursor at the same position over the same array */
    public final BlockWriter copy() {
        // The copy shares the array, so writes show through both, but the positions move apart.
        return new BlockWriter(data, position);
    }

    /** moves on by one */
    public final void next() {
        position++;
    }
}
