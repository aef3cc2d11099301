package image.decode;

/**
 * Reads bytes and numbers from a byte array at a movable position; the subclasses fix the byte
 * order. Reads past the end give zero bytes and leave the position at the end, so a loop over
 * length-prefixed blocks stops there.
 */
public abstract class DataReader {

    private final byte[] data;
    private int position;

    protected DataReader(final byte[] data) {
        this.data = data;
    }

    /** unsigned 0..255 */
    public final int readByte() {
        // At the end this returns 0 and leaves the position where it is.
        return position < data.length ? data[position++] & 0xFF : 0;
    }

    /** unsigned 16-bit value */
    public abstract int readShort();

    /** signed 32-bit value */
    public abstract int readInt();

    /** fills dst from the position on */
    public final void read(final byte[] dst) {
        // Copies only what is left; the rest of dst keeps its old contents and no error is raised.
        final int n = Math.min(dst.length, data.length - position);
        System.arraycopy(data, position, dst, 0, n);
        position += n;
    }

    public final void skip(final int n) {
        setPosition(position + n);
    }

    public final int getPosition() {
        return position;
    }

    public final void setPosition(final int position) {
        // Clamped to 0..length, so a skip past either end stops there instead of throwing, e.g.
        // skip(-5) at position 3 gives 0.
        this.position = Math.max(0, Math.min(data.length, position));
    }

    /** the whole array read from */
    public final byte[] getData() {
        // The array itself, not a copy, so changes to it show through to this reader.
        return data;
    }

    public final int getLength() {
        return data.length;
    }

    /** nothing to release for bytes in memory */
    public void close() {
    }
}
