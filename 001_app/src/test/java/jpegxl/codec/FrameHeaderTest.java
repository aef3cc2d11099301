package jpegxl.codec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dimension;
import java.io.IOException;
import org.junit.jupiter.api.Test;

class FrameHeaderTest {

    /** packs (value, bit count) pairs least significant bit first, as JPEG XL streams are */
    private static ImageShower bits(final int... pairs) {
        // Bit pos lands in byte pos >> 3 at bit pos & 7, so the 16 bytes hold at most 128 bits.
        final byte[] out = new byte[16];
        int pos = 0;
        for (int i = 0; i < pairs.length; i += 2) {
            for (int b = 0; b < pairs[i + 1]; b++, pos++) {
                out[pos >> 3] |= (byte) (((pairs[i] >> b) & 1) << (pos & 7));
            }
        }
        return new ImageShower(out);
    }

    @Test
    void readsTheVariableLengthFields() throws IOException {
        // Selector 3 reads 12 bits (5). A set flag then adds 8 more bits (1) shifted left by 12,
        // and a clear flag ends the value.
        assertEquals(5 + (1 << 12), bits(3, 2, 5, 12, 1, 1, 1, 8, 0, 1).readU64());
        // Selector 2 gives 17 plus 8 bits.
        assertEquals(17 + 200, bits(2, 2, 200, 8).readU64());
        // Selector 1 picks the second (offset, bits) pair, so the value is 256 plus 11 bits.
        assertEquals(256 + 100, bits(1, 2, 100, 11).readU32(0, 8, 256, 11, 2304, 14, 18688, 30));
        // The half floats 0x3C00, 0xC000 and 0x0001 are 1, -2 and the smallest subnormal, 2^-24.
        final ImageShower halves = bits(0x3C00, 16, 0xC000, 16, 1, 16);
        assertEquals(1f, halves.readF16());
        assertEquals(-2f, halves.readF16());
        assertEquals(0x1p-24f, halves.readF16());
    }

    @Test
    void allDefaultFrameTakesOneBitAndIsTheLast() throws IOException {
        final ImageShower f = bits(1, 1);
        final FrameHeader header = new FrameHeader(f, new SidePanel(new Dimension(50, 40), true, 1, false));
        assertTrue(header.isLast);
        assertEquals(50, header.frameWidth);
        assertEquals(256, header.groupDim);
        assertEquals(1, f.bitPosition());
    }

    /** A modular frame cropped at x -2 (stored as 3) of width 52 still covers a 50 wide image. */
    @Test
    void croppedModularFrame() throws IOException {
        // Crop x0 is stored unsigned as 3, which unpacks to -(3 + 1) / 2 = -2.
        final ImageShower f = bits(0, 1, 0, 2, 1, 1, 0, 2, 0, 1, 0, 2, 1, 2, 0, 2, // frame type, modular, flags, no YCbCr, upsampling, group size, one pass
                1, 1, 0, 2, 3, 8, 0, 2, 0, 8, 0, 2, 52, 8, 0, 2, 40, 8,                     // crop x0, y0, width, height
                0, 2, 1, 1, 0, 2, 1, 1);                                                    // replace blending, last, no name, default filters
        final FrameHeader header = new FrameHeader(f, new SidePanel(new Dimension(50, 40), false, 0, false));
        assertEquals(-2, header.offset.x);
        assertEquals(0, header.offset.y);
        assertEquals(52, header.frameWidth);
        assertEquals(40, header.frameHeight);
        assertEquals(256, header.groupDim);
        assertEquals(1, header.modularHeader.count);
        assertTrue(header.isLast);
        // The fields listed take 60 bits; the reader ends at 64, the next byte boundary.
        assertEquals(64, f.bitPosition());
    }
}
