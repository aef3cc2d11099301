/*
 * Checks that endBox patches the box's 32-bit size to cover its 12-byte header and 300 payload
 * bytes, and that writing goes on after the box.
 */
package app.image.codec2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import image.decode.BigEndianReader;
import image.decode.ByteStore;

import org.junit.jupiter.api.Test;

class BoxHeaderTest {

    @Test
    void endBoxPatchesTheSizeOverTheGrownStoreAndWritingGoesOn() {
        final ByteStore out = new ByteStore();
        // The leading int puts the box at offset 4, so the size must be patched where the box
        // began, not at the start of the store.
        out.writeInt(7);
        final BoxHeader header = new BoxHeader();
        header.type = 0x6D657461; // meta
        header.extended = true;
        header.version = 1;
        header.flags = 5;
        final int start = header.beginBox(out);
        out.writeBytes(new byte[300]);
        header.endBox(out, start);
        out.writeShort(0xBEEF);

        final byte[] bytes = out.toByteArray();
        assertEquals(4 + 12 + 300 + 2, bytes.length);
        final BigEndianReader reader = new BigEndianReader(bytes);
        assertEquals(7, reader.readInt());
        // 312 is 12 header bytes plus 300 payload bytes; the leading int is not counted.
        assertEquals(312, reader.readInt());
        assertEquals(0x6D657461, reader.readInt());
        // Version 1 sits in the top byte and flags 5 in the low three bytes.
        assertEquals(0x01000005, reader.readInt());
        reader.skip(300);
        assertEquals(0xBEEF, reader.readShort());
    }
}
