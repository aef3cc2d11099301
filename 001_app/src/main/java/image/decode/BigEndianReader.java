package image.decode;

/** Reads numbers most significant byte first (PNG, JPEG 2000, TIFF "MM"). */
public final class BigEndianReader extends DataReader {

    public BigEndianReader(final byte[] data) {
        super(data);
    }

    @Override
    public int readShort() {
        // Both bytes are unsigned, so the result stays in 0..65535.
        return readByte() << 8 | readByte();
    }

    @Override
    public int readInt() {
        return readShort() << 16 | readShort();
    }

    /** signed 64-bit value */
    public long readLong() {
        // The mask stops the low half's sign bit from filling the upper 32 bits.
        return (long) readInt() << 32 | readInt() & 0xFFFFFFFFL;
    }
}
