package image.decode;

/** Writes bytes and little-endian ints into a given array from its start on (RIFF headers). */
public final class LittleEndianWriter {

    private final byte[] data;
    private int position;

    public LittleEndianWriter(final byte[] data) {
        this.data = data;
    }

    public void write(final byte[] bytes) {
        // The array never grows; writing past its end throws ArrayIndexOutOfBoundsException.
        System.arraycopy(bytes, 0, data, position, bytes.length);
        position += bytes.length;
    }

    public void writeInt(final int value) {
        for (int i = 0; i < 4; i++) {
            // Shifts 0, 8, 16 and 24 put the lowest byte first.
            data[position++] = (byte) (value >> (i << 3));
        }
    }
}
