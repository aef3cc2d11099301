/*
 * Checks BigEndianReader and LittleEndianReader over one 8-byte array. Bytes and shorts read
 * unsigned, ints read signed, and the byte order sets how multi-byte values are assembled. Reading
 * or skipping past the end gives zeros and leaves the position at the length. A bulk read fills
 * only the bytes that remain.
 */
package image.decode;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class DataReaderTest {

    private static final byte[] DATA = {(byte) 0xFF, (byte) 0xFE, 0x01, 0x02, (byte) 0x80, 0x00, 0x00, 0x01};

    @Test
    void valuesReadInTheReadersOrderAndTheEndReadsAsZerosAndStaysPut() {
        final DataReader big = new BigEndianReader(DATA);
        assertEquals(0xFF, big.readByte());
        // 0xFE01 comes back positive, so shorts are read unsigned.
        assertEquals(0xFE01, big.readShort(), "unsigned");
        // Skips 0x02, leaving the position at 4.
        big.skip(1);
        // 0x80000001 is a negative int, so ints keep their sign.
        assertEquals(0x80000001, big.readInt(), "signed");
        final DataReader little = new LittleEndianReader(DATA);
        // The same first four bytes assembled low byte first.
        assertEquals(0x0201FEFF, little.readInt());
        assertEquals(0x01000080, little.readInt());
        little.setPosition(0);
        assertEquals(0xFF, little.readByte());
        assertEquals(0x01FE, little.readShort());

        little.setPosition(6);
        // Only 0x00 and 0x01 remain at 6. The two missing bytes read as zero, giving 0x00000100.
        assertEquals(0x0100, little.readInt());
        // The position stops at the data length even though the int ran two bytes past it.
        assertEquals(DATA.length, little.getPosition());
        assertEquals(0, little.readByte());
        // Skipping past the end also stops at the length.
        little.skip(5);
        assertEquals(little.getLength(), little.getPosition());
        little.setPosition(5);
        final byte[] dst = {9, 9, 9, 9};
        little.read(dst);
        // From 5 only three bytes remain, so the fourth destination byte keeps its 9.
        assertArrayEquals(new byte[]{0, 0, 1, 9}, dst);
    }
}
