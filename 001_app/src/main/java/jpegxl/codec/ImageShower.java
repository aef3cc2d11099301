package jpegxl.codec;

import java.io.EOFException;
import java.io.IOException;

/** JPEG XL bit reader: bits are taken from each byte least significant first. */
final class ImageShower {

    private final byte[] data;
    private long bitPos;

    ImageShower(final byte[] data) {
        this.data = data;
    }

    long bitPosition() {
        return bitPos;
    }

    /** reads n bits (0..32), the first read bit being the lowest of the value */
    int readBits(final int n) throws IOException {
        long value = 0;
        for (int i = 0; i < n; i++) {
            // The byte index; bit bitPos & 7 of that byte is next.
            final int index = (int) (bitPos >> 3);
            if (index >= data.length) {
                // Bits already taken by this call stay consumed.
                throw new EOFException("JPEG XL stream ends early");
            }
            // Sign extension of the byte does not matter: the shift is at most 7 and only bit 0 is
            // kept.
            value |= (long) ((data[index] >> (bitPos & 7)) & 1) << i;
            bitPos++;
        }
        // For n = 32 the top bit becomes the sign, so large values come back negative.
        return (int) value;
    }

    boolean readBool() throws IOException {
        return readBits(1) == 1;
    }

    /** U32: a 2-bit selector picks one of four (constant, extra bits) pairs; the value is c + u(bits) */
    int readU32(final int c0, final int u0, final int c1, final int u1, final int c2, final int u2,
                final int c3, final int u3) throws IOException {
        // The selector comes first, then the chosen pair's extra bits, e.g. selector 2 with 14
        // extra bits gives c2..c2 + 16383.
        switch (readBits(2)) {
            case 0:
                return c0 + readBits(u0);
            case 1:
                return c1 + readBits(u1);
            case 2:
                return c2 + readBits(u2);
            default:
                return c3 + readBits(u3);
        }
    }

    /** U64: 0, 1 + u(4), 17 + u(8), or u(12) followed by 8-bit groups (a last 4-bit one at shift 60) while a bit says more */
    long readU64() throws IOException {
        switch (readBits(2)) {
            case 0:
                return 0;
            case 1:
                // 1..16; the next case covers 17..272.
                return 1 + readBits(4);
            case 2:
                return 17 + readBits(8);
            default:
                long value = readBits(12);
                int shift = 12;
                while (readBool()) {
                    // At shift 60 only 4 bits are left in a 64-bit value, and no further flag is
                    // read.
                    if (shift == 60) {
                        value |= (long) readBits(4) << shift;
                        break;
                    }
                    value |= (long) readBits(8) << shift;
                    shift += 8;
                }
                return value;
        }
    }

    /** F16: an IEEE half-precision value; infinities and NaN are not allowed */
    float readF16() throws IOException {
        final int bits = readBits(16);
        final int exp = (bits >> 10) & 0x1f;
        if (exp == 31) {
            throw new IOException("JPEG XL F16 is not finite");
        }
        final int mantissa = bits & 0x3ff;
        // Subnormals are mantissa * 2^-24, normals (1024 + mantissa) * 2^(exp - 25), e.g. 0x3C00
        // gives 1024 * 2^-10 = 1.0.
        final float magnitude = exp == 0 ? mantissa * 0x1p-24f : (1024 + mantissa) * (float) Math.pow(2, exp - 25);
        return (bits & 0x8000) != 0 ? -magnitude : magnitude;
    }
}
