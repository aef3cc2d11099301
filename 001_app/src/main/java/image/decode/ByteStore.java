package image.decode;

import java.nio.charset.StandardCharsets;

/**
 * Growable big-endian output buffer. size is the write cursor: a caller may set it back to patch
 * bytes already written, and must set it forward again to go on after the end.
 */
public final class ByteStore {

    public byte[] data;
    public int size;

    public ByteStore() {
        // Starts with 256 bytes; writes grow it as needed.
        this(new byte[256]);
    }

    /** writes into the given array until it is full */
    public ByteStore(final byte[] data) {
        // Once a write would overflow, data is replaced by a larger copy and is no longer this
        // array.
        this.data = data;
    }

    private void ensure(final int n) {
        if (size + n > data.length) {
            // Doubles, or grows to exactly size + n when that is more, e.g. 256 bytes and a
            // 600-byte write at size 10 give 610.
            final byte[] grown = new byte[Math.max(data.length * 2, size + n)];
            System.arraycopy(data, 0, grown, 0, size);
            data = grown;
        }
    }

    public void writeByte(final int value) {
        ensure(1);
        // Only the low 8 bits of value are kept.
        data[size++] = (byte) value;
    }

    public void writeBytes(final byte[] bytes) {
        ensure(bytes.length);
        System.arraycopy(bytes, 0, data, size, bytes.length);
        size += bytes.length;
    }

    public void writeShort(final int value) {
        writeByte(value >> 8);
        writeByte(value);
    }

    public void writeInt(final int value) {
        writeShort(value >> 16);
        writeShort(value);
    }

    public void writeLong(final long value) {
        writeInt((int) (value >> 32));
        writeInt((int) value);
    }

    /** UTF-8 bytes and a closing NUL; null writes only the NUL */
    public void writeString(final String value) {
        if (value != null) {
            writeBytes(value.getBytes(StandardCharsets.UTF_8));
        }
        writeByte(0);
    }

    public byte[] toByteArray() {
        // A copy of the first size bytes; later writes do not change it.
        final byte[] out = new byte[size];
        System.arraycopy(data, 0, out, 0, size);
        return out;
    }
}
