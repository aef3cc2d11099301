package webp.encoder;

/**
 * Byte sink with a movable cursor over a buffer that grows when full; buffer must be read again
 * after writing, as it may have been replaced.
 */
final class ByteOutput {

    byte[] buffer;
    private int position;

    ByteOutput(final byte[] buffer) {
        this.buffer = buffer;
    }

    void writeByte(final byte value) {
        if (position == buffer.length) {
            // The +16 lets an empty buffer grow as well.
            final byte[] grown = new byte[buffer.length * 2 + 16];
            System.arraycopy(buffer, 0, grown, 0, buffer.length);
            buffer = grown;
        }
        // After seek, this overwrites bytes already written.
        buffer[position++] = value;
    }

    void writeBytes(final byte[] bytes) {
        for (final byte b : bytes) {
            writeByte(b);
        }
    }

    /** little-endian */
    void writeShort(final short value) {
        // Low byte first.
        writeByte((byte) value);
        writeByte((byte) (value >> 8));
    }

    int position() {
        return position;
    }

    void seek(final int position) {
        this.position = position;
    }
}
