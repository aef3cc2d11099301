/*
 * Checks bit order and padding: writing 101, then 11110011, then 1 fills the byte 10111110 and
 * leaves 0111, which flushBits pads to 01110000.
 */
package app.image.codec.io.bits;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;

class BitOutputStreamTest {

    @Test
    void bitsGoHighFirstAndTheLastByteIsPaddedWithZeros() {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final BitOutputStream bits = new BitOutputStream(out);
        bits.writeBits(0b101, 3);
        bits.writeBits(0xF3, 8);
        bits.writeBits(1, 1);
        bits.flushBits();
        assertArrayEquals(new byte[]{(byte) 0b10111110, (byte) 0b01110000}, out.toByteArray());
    }
}
