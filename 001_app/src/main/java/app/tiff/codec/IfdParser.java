package app.tiff.codec;

import app.tiff.exif.IfdEntry;
import app.tiff.exif.TiffTag;
import image.decode.DataReader;

import java.io.IOException;

/**
 * Reads one image file directory (IFD) of a TIFF: the entry count, the 12-byte entries (tag, type,
 * count, value or offset) and the offset of the next IFD. Offsets are relative to the TIFF header,
 * which is the start of the reader's data.
 */
public final class IfdParser {

    /** bytes per value for the field types 0..13 (BYTE, ASCII, SHORT, LONG, RATIONAL, ..., IFD) */
    private static final int[] TYPE_SIZES = {0, 1, 1, 2, 4, 8, 1, 1, 2, 4, 8, 4, 8, 4};

    private IfdParser() {
    }

    public static IfdEntry parse(final DataReader reader, final int ifdOffset) throws IOException {
        final int length = reader.getLength();
        // At least the 2-byte entry count must lie within the data.
        if (ifdOffset < 0 || ifdOffset + 2 > length) {
            throw new IOException("Invalid IFD offset " + ifdOffset);
        }
        final IfdEntry entry = new IfdEntry();
        reader.setPosition(ifdOffset);
        final int count = reader.readShort();
        // The count, 12 bytes per entry and the 4-byte next offset must all fit. For example, 10
        // entries at offset 8 need 8 + 2 + 120 + 4 = 134 bytes.
        if (ifdOffset + 2 + count * 12 + 4 > length) {
            throw new IOException("IFD at " + ifdOffset + " runs past the end of the data");
        }
        for (int i = 0; i < count; i++) {
            final int start = ifdOffset + 2 + i * 12;
            // Each entry is repositioned from its own start, since readField moves the reader.
            reader.setPosition(start);
            final int tag = reader.readShort();
            final int type = reader.readShort();
            final int valueCount = reader.readInt();
            // The value field follows tag (2), type (2) and count (4), 8 bytes into the entry.
            readField(reader, entry, tag, type, valueCount, start + 8);
        }
        // readField leaves the reader elsewhere, so the position is set again for the next offset.
        reader.setPosition(ifdOffset + 2 + count * 12);
        entry.nextOffset = reader.readInt();
        return entry;
    }

    private static void readField(final DataReader reader, final IfdEntry entry, final int tag, final int type,
                                  final int count, final int valuePos) {
        // Unknown types and zero counts are skipped without error.
        if (type <= 0 || type >= TYPE_SIZES.length || count <= 0) {
            return;
        }
        final int size = TYPE_SIZES[type];
        int dataPos = valuePos;
        // Values up to 4 bytes sit in the entry itself. Two SHORTs fit there, while three sit at
        // the stored offset. long keeps count * size from overflowing.
        if ((long) count * size > 4) {
            reader.setPosition(valuePos);
            dataPos = reader.readInt();
            // An out-of-range offset drops only this field, not the IFD.
            if (dataPos < 0 || (long) dataPos + (long) count * size > reader.getLength()) {
                return;
            }
        }
        switch (TiffTag.fromId(tag)) {
            case ImageWidth -> entry.imageWidth = readInt(reader, type, dataPos);
            case ImageHeight -> entry.imageHeight = readInt(reader, type, dataPos);
            case Compression -> entry.compression = readInt(reader, type, dataPos);
            case PhotometricInterpolation -> entry.photometric = readInt(reader, type, dataPos);
            case FillOrder -> entry.fillOrder = readInt(reader, type, dataPos);
            case Orientation -> entry.orientation = readInt(reader, type, dataPos);
            case SamplesPerPixel -> entry.samplesPerPixel = readInt(reader, type, dataPos);
            case RowsPerStrip -> entry.rowsPerStrip = readInt(reader, type, dataPos);
            case PlanarConfiguration -> entry.planarConfiguration = readInt(reader, type, dataPos);
            case Predictor -> entry.predictor = readInt(reader, type, dataPos);
            case TileWidth -> entry.tileWidth = readInt(reader, type, dataPos);
            case TileLength -> entry.tileLength = readInt(reader, type, dataPos);
            case SampleFormat -> entry.sampleFormat = readInt(reader, type, dataPos);
            case JPEGInterchangeFormat -> entry.dataOffset = readInt(reader, type, dataPos);
            case JPEGInterchangeFormatLength -> entry.dataLength = readInt(reader, type, dataPos);
            case JPEGTables -> {
                // the tables segment stands in for the SOI of each JPEG strip, so its closing EOI goes
                byte[] tables = readBytes(reader, count * size, dataPos);
                // Only a trailing FF D9 is removed, and other data is kept whole.
                if (tables.length >= 2 && (tables[tables.length - 2] & 0xFF) == 0xFF && (tables[tables.length - 1] & 0xFF) == 0xD9) {
                    final byte[] trimmed = new byte[tables.length - 2];
                    System.arraycopy(tables, 0, trimmed, 0, trimmed.length);
                    tables = trimmed;
                }
                entry.exifHeader = tables;
            }
            default -> {
                // other tags are not kept
            }
        }
    }

    /** reads the first BYTE, SHORT or LONG value in the reader's byte order */
    private static int readInt(final DataReader reader, final int type, final int pos) {
        reader.setPosition(pos);
        // Types wider than 2 bytes read their first 4 bytes, e.g. a RATIONAL's numerator.
        return switch (TYPE_SIZES[type]) {
            case 1 -> reader.readByte();
            case 2 -> reader.readShort();
            default -> reader.readInt();
        };
    }

    private static byte[] readBytes(final DataReader reader, final int length, final int pos) {
        final byte[] bytes = new byte[length];
        reader.setPosition(pos);
        reader.read(bytes);
        return bytes;
    }
}
