/*
 * Checks that IfdParser.parse reads one image file directory into an IfdEntry through a big- or
 * little-endian DataReader. The same hand-built 80-byte TIFF is written in both byte orders and
 * must give the same width, height, compression, next offset and JPEG tables. Directories cut
 * short by the end of the data must raise an IOException.
 */
package app.tiff.codec;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import app.tiff.exif.IfdEntry;
import image.decode.BigEndianReader;
import image.decode.LittleEndianReader;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.jupiter.api.Test;

class IfdParserTest {

    /** one IFD at 8: width (SHORT, inline), height (LONG), compression 6, JPEGTables (4 bytes, inline), next IFD 200 */
    private static byte[] tiff(final ByteOrder order) {
        final ByteBuffer b = ByteBuffer.allocate(80).order(order);
        // b.get(0) repeats the first byte, giving "MM" or "II".
        b.put(order == ByteOrder.BIG_ENDIAN ? (byte) 'M' : (byte) 'I').put(b.get(0)).putShort((short) 42).putInt(8);
        b.putShort((short) 4);
        // A SHORT value sits in the first two bytes of the four-byte value field, padded with
        // zero. This is why it is written as two shorts and reads as 640 in either order.
        b.putShort((short) 256).putShort((short) 3).putInt(1).putShort((short) 640).putShort((short) 0);
        // 70000 does not fit in 16 bits, so height is stored as a LONG.
        b.putShort((short) 257).putShort((short) 4).putInt(1).putInt(70000);
        b.putShort((short) 259).putShort((short) 3).putInt(1).putShort((short) 6).putShort((short) 0);
        // JPEGTables has type 7 (UNDEFINED) and count 4. Four bytes fit in the value field, so
        // they are stored inline rather than at an offset.
        b.putShort((short) 347).putShort((short) 7).putInt(4).put(new byte[]{(byte) 0xFF, (byte) 0xDB, (byte) 0xFF, (byte) 0xD9});
        // The next IFD offset 200 lies beyond the 80-byte buffer. parse only records it and does
        // not follow it.
        b.putInt(200);
        return b.array();
    }

    @Test
    void readsTheEntriesInEitherByteOrder() throws IOException {
        for (final IfdEntry entry : new IfdEntry[]{
                IfdParser.parse(new BigEndianReader(tiff(ByteOrder.BIG_ENDIAN)), 8),
                IfdParser.parse(new LittleEndianReader(tiff(ByteOrder.LITTLE_ENDIAN)), 8)}) {
            assertEquals(640, entry.imageWidth);
            assertEquals(70000, entry.imageHeight);
            assertEquals(6, entry.compression);
            // The next offset is kept as read even though it points past the data.
            assertEquals(200, entry.nextOffset);
            // the tables stand in for a strip's SOI, so their EOI is dropped
            assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xDB}, entry.exifHeader);
        }
    }

    @Test
    void anIfdRunningPastTheDataIsAnError() {
        final byte[] data = tiff(ByteOrder.BIG_ENDIAN);
        // Entries start at offset 10 and take 12 bytes each, so cutting the data to 40 bytes
        // splits the third entry.
        assertThrows(IOException.class, () -> IfdParser.parse(new BigEndianReader(java.util.Arrays.copyOf(data, 40)), 8));
        // Starting at 79 leaves one byte, too few for the two-byte entry count.
        assertThrows(IOException.class, () -> IfdParser.parse(new BigEndianReader(data), 79));
    }
}
