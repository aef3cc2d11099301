package image.decode;

/** Reads numbers least significant byte first (GIF, EMF, WMF, TIFF "II"). */
public final class LittleEndianReader extends DataReader {

    public LittleEndianReader(final byte[] data) {
        super(data);
    }

    @Override
    public int readShort() {
        // The first byte is the low one, e.g. bytes 0x34 0x12 give 0x1234.
        return readByte() | readByte() << 8;
    }

    @Override
    public int readInt() {
        return readShort() | readShort() << 16;
    }
}
