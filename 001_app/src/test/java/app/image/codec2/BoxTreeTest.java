/*
 * Checks the byte layout BoxTree writes for an image file. The first test builds one coded image
 * item with configuration, size and crop properties and some data. It then walks the top-level
 * boxes and reads the item location, crop and configuration fields at their standard offsets. The
 * second test links a second item to the first by a reference and reads that entry.
 */
package app.image.codec2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import image.decode.BigEndianReader;
import image.decode.ByteStore;

import org.junit.jupiter.api.Test;

class BoxTreeTest {

    /**
     * Returns the start of the first box whose type matches, i.e. the offset of its 32-bit size
     * four bytes before the type, or -1 when there is none. The search starts at 4, so a hit never
     * gives a negative start.
     */
    private static int find(final byte[] bytes, final String type) {
        for (int i = 4; i + 4 <= bytes.length; i++) {
            if (new String(bytes, i, 4, java.nio.charset.StandardCharsets.ISO_8859_1).equals(type)) {
                return i - 4;
            }
        }
        return -1;
    }

    @Test
    void heifFileHoldsTheCodedImageItemWithItsPropertiesAndCrop() {
        final BoxTree tree = new BoxTree();
        tree.reset();
        tree.setBrand(1);
        final int id = tree.newItemInfo(0x68766331).itemId;
        tree.addHevcConfig(id);
        tree.appendNalUnit(id, new byte[]{0x40, 0x01, 0x0C});
        final HevcParams params = new HevcParams();
        params.configVersion = 1;
        params.profileIdc = 1;
        params.chromaFormat = 1;
        params.bitDepthLuma = 8;
        params.bitDepthChroma = 8;
        params.constraintBytes[0] = 1;
        params.constraintBytes[3] = 1;
        tree.setHevcConfig(id, params);
        tree.addImageSize(id, 104, 80);
        tree.addCrop(id, 101, 75, 104, 80);
        final byte[] slice = {0x28, 0x01, (byte) 0xAF, 0x13};
        tree.appendDataFully(id, slice);
        final ByteStore out = new ByteStore();
        tree.writeTo(out);
        final byte[] file = out.toByteArray();

        // top-level boxes ftyp, meta, mdat fill the file exactly
        final BigEndianReader reader = new BigEndianReader(file);
        int pos = 0;
        final StringBuilder types = new StringBuilder();
        // Each box begins with its size, so adding sizes jumps from box to box; readInt has
        // already consumed 4 bytes, hence skip(size - 4).
        while (pos < file.length) {
            final int size = reader.readInt();
            types.append(new String(file, pos + 4, 4, java.nio.charset.StandardCharsets.ISO_8859_1)).append(' ');
            pos += size;
            reader.skip(size - 4);
        }
        assertEquals(file.length, pos);
        assertEquals("ftyp meta mdat ", types.toString());

        // the item's data is the length-prefixed slice in mdat, where iloc (v0, 4-byte fields) points
        final int mdat = find(file, "mdat");
        final int iloc = find(file, "iloc");
        final BigEndianReader location = new BigEndianReader(file);
        // Skips size, type and version/flags (12 bytes), then the byte pair of field sizes, item
        // count, item id and data reference index (2 bytes each), to reach base_offset. After
        // base_offset come the extent count (2 bytes), the extent offset and the extent length.
        location.skip(iloc + 12 + 2 + 2 + 2 + 2);
        final int base = location.readInt();
        location.skip(2);
        final int offset = location.readInt();
        final int length = location.readInt();
        // The data must start right after the 8-byte mdat header, and its length includes the
        // 4-byte length prefix checked below.
        assertEquals(mdat + 8, base + offset);
        assertEquals(slice.length + 4, length);
        final byte[] data = new byte[length];
        System.arraycopy(file, base + offset, data, 0, length);
        assertArrayEquals(new byte[]{0, 0, 0, 4, 0x28, 0x01, (byte) 0xAF, 0x13}, data);

        // clap: 101/1 x 75/1, centre offsets -3/2 and -5/2 against the coded 104x80
        final BigEndianReader clap = new BigEndianReader(file);
        // clap is a plain box, so its fields start right after size and type. The offsets are
        // (crop minus coded size) / 2: (101 - 104) / 2 = -3/2 and (75 - 80) / 2 = -5/2.
        clap.skip(find(file, "clap") + 8);
        final int[] expected = {101, 1, 75, 1, -3, 2, -5, 2};
        for (final int value : expected) {
            assertEquals(value, clap.readInt());
        }
        // In the hvcC body, offset 6 skips the version byte, the profile byte and the four
        // compatibility-flag bytes.
        assertTrue(find(file, "hvcC") > 0 && find(file, "ispe") > 0 && find(file, "ipma") > 0);
        // the first constraint flags (progressive source, frame only) are bits 7 and 4 of the byte after the compatibility flags
        assertEquals(0x90, file[find(file, "hvcC") + 8 + 6] & 0xFF);
    }

    @Test
    void exifItemIsLinkedToTheImageByACdscReference() {
        final BoxTree tree = new BoxTree();
        tree.reset();
        tree.setBrand(1);
        final int image = tree.newItemInfo(0x68766331).itemId;
        final int exif = tree.newItemInfo(0x45786966).itemId;
        tree.addProperties(exif, 0x63647363, java.util.Collections.singletonList(image));
        final ByteStore out = new ByteStore();
        tree.writeTo(out);
        final byte[] file = out.toByteArray();
        // iref (version 0): one cdsc entry from the Exif item to the image item
        final BigEndianReader iref = new BigEndianReader(file);
        // Skips size, type and version/flags of the reference box to reach its first entry.
        iref.skip(find(file, "iref") + 12);
        // Entry size 14 = 4 size + 4 type + 2 from-id + 2 count + 2 to-id, with 16-bit ids because
        // the box is version 0.
        final int[] expected = {14, 0x63647363};
        for (final int value : expected) {
            assertEquals(value, iref.readInt());
        }
        assertEquals(exif, iref.readShort());
        assertEquals(1, iref.readShort());
        assertEquals(image, iref.readShort());
    }
}
