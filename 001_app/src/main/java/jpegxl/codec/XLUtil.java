package jpegxl.codec;

import java.io.IOException;

/** Small integer helpers of the JPEG XL headers. */
final class XLUtil {

    private XLUtil() {
    }

    /** smallest k with 2^k >= value */
    static int ceilLog2(final int value) {
        // ceilLog2(5) is 32 - numberOfLeadingZeros(4) = 3, and ceilLog2(8) is also 3; 0, 1 and
        // negative values give 0.
        return value <= 1 ? 0 : 32 - Integer.numberOfLeadingZeros(value - 1);
    }

    /** 0, 1, 2, 3, 4 ... stand for 0, -1, 1, -2, 2 ... */
    static int unpackSigned(final int value) {
        return (value & 1) == 0 ? value >>> 1 : -((value >>> 1) + 1);
    }

    static int ceilDiv(final int numerator, final int denominator) {
        // For a non-negative numerator and a positive denominator: ceilDiv(10, 4) = 13 / 4 = 3.
        return (numerator + denominator - 1) / denominator;
    }

    /** skips the bits left in the current byte */
    static void alignToByte(final ImageShower f) throws IOException {
        // At bit 13, rest is 5, so the 3 bits left in that byte are read and dropped.
        final int rest = (int) (f.bitPosition() & 7);
        if (rest != 0) {
            f.readBits(8 - rest);
        }
    }
}
