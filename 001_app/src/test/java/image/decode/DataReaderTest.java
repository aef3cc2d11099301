package image.decode;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class DataReaderTest {

    private static final byte[] DATA = {(byte) 0xFF, (byte) 0xFE, 0x01, 0x02, (byte) 0x80, 0x00, 0x00, 0x01};

    @Test
    void bytesAndShortsAreUnsignedInEitherOrder() {
        final DataReader big = new BigEndianReader(DATA);
        final DataReader little = new LittleEndianReader(DATA);
        assertEquals(0xFF, big.readByte());
        assertEquals(0xFE01, big.readShort());
        assertEquals(0xFF, little.readByte());
        assertEquals(0x01FE, little.readShort());
    }

    @Test
    void intsAreSignedInTheReadersOrder() {
        final DataReader big = new BigEndianReader(DATA);
        big.skip(4);
        assertEquals(0x80000001, big.readInt());
        final DataReader little = new LittleEndianReader(DATA);
        assertEquals(0x0201FEFF, little.readInt());
        assertEquals(0x01000080, little.readInt());
    }

    @Test
    void theEndOfTheDataReadsAsZerosAndStaysPut() {
        final DataReader reader = new LittleEndianReader(DATA);
        reader.setPosition(6);
        assertEquals(0x0100, reader.readInt());
        assertEquals(DATA.length, reader.getPosition());
        assertEquals(0, reader.readByte());
        reader.skip(5);
        assertEquals(reader.getLength(), reader.getPosition());

        reader.setPosition(5);
        final byte[] dst = {9, 9, 9, 9};
        reader.read(dst);
        assertArrayEquals(new byte[]{0, 0, 1, 9}, dst);
    }
}
