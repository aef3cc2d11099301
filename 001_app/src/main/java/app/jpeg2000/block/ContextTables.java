package app.jpeg2000.block;

/**
 * Zero-coding contexts 0-8 of EBCOT (ISO/IEC 15444-1 Table D.1) by the neighbour byte of
 * BitPlaneDecoder: bits 0-1 count the significant horizontal neighbours, bits 2-3 the vertical
 * ones, bits 4-6 the diagonal ones; bit 7 (the sample itself) is ignored.
 */
final class ContextTables {

    /** LL and LH subbands */
    static final byte[] forDefault = new byte[256];
    /** HL subbands: horizontal and vertical swapped */
    static final byte[] forType2 = new byte[256];
    /** HH subbands */
    static final byte[] forType3 = new byte[256];

    static {
        // Every byte value is filled, so any neighbour byte, bit 7 included, is a valid index.
        for (int i = 0; i < 256; i++) {
            final int h = i & 3;
            final int v = (i >> 2) & 3;
            final int d = (i >> 4) & 7;
            forDefault[i] = zeroContext(h, v, d);
            forType2[i] = zeroContext(v, h, d);
            final int hv = h + v;
            final int cx;
            // For HH the diagonal count leads, then h + v. For example, d = 1 and h + v = 1 give
            // 4.
            if (d >= 3) {
                cx = 8;
            } else if (d == 2) {
                cx = hv >= 1 ? 7 : 6;
            } else if (d == 1) {
                cx = hv >= 2 ? 5 : hv == 1 ? 4 : 3;
            } else {
                cx = hv >= 2 ? 2 : hv;
            }
            forType3[i] = (byte) cx;
        }
    }

    private static byte zeroContext(final int h, final int v, final int d) {
        final int cx;
        // Both horizontal neighbours significant give the highest context, 8.
        if (h == 2) {
            cx = 8;
        } else if (h == 1) {
            cx = v >= 1 ? 7 : d >= 1 ? 6 : 5;
        } else if (v == 2) {
            cx = 4;
        } else if (v == 1) {
            cx = 3;
        } else {
            // With no horizontal or vertical neighbour, diagonals map 0 and 1 directly and 2 or
            // more to 2.
            cx = d >= 2 ? 2 : d;
        }
        return (byte) cx;
    }

    private ContextTables() {
    }
}
