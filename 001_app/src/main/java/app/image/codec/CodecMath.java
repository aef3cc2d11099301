package app.image.codec;

/** Tables and integer helpers shared by the block quantizer, the transforms and the range coder. */
final class CodecMath {

    /** DC quantizer step by quantizer index, 8-bit samples (AV1 Dc_Qlookup[0]). */
    static final int[] quantDc = {
            4, 8, 8, 9, 10, 11, 12, 12, 13, 14, 15, 16, 17, 18, 19, 19, 20, 21, 22, 23, 24, 25, 26,
            26, 27, 28, 29, 30, 31, 32, 32, 33, 34, 35, 36, 37, 38, 38, 39, 40, 41, 42, 43, 43, 44,
            45, 46, 47, 48, 48, 49, 50, 51, 52, 53, 53, 54, 55, 56, 57, 57, 58, 59, 60, 61, 62, 62,
            63, 64, 65, 66, 66, 67, 68, 69, 70, 70, 71, 72, 73, 74, 74, 75, 76, 77, 78, 78, 79, 80,
            81, 81, 82, 83, 84, 85, 85, 87, 88, 90, 92, 93, 95, 96, 98, 99, 101, 102, 104, 105,
            107, 108, 110, 111, 113, 114, 116, 117, 118, 120, 121, 123, 125, 127, 129, 131, 134,
            136, 138, 140, 142, 144, 146, 148, 150, 152, 154, 156, 158, 161, 164, 166, 169, 172,
            174, 177, 180, 182, 185, 187, 190, 192, 195, 199, 202, 205, 208, 211, 214, 217, 220,
            223, 226, 230, 233, 237, 240, 243, 247, 250, 253, 257, 261, 265, 269, 272, 276, 280,
            284, 288, 292, 296, 300, 304, 309, 313, 317, 322, 326, 330, 335, 340, 344, 349, 354,
            359, 364, 369, 374, 379, 384, 389, 395, 400, 406, 411, 417, 423, 429, 435, 441, 447,
            454, 461, 467, 475, 482, 489, 497, 505, 513, 522, 530, 539, 549, 559, 569, 579, 590,
            602, 614, 626, 640, 654, 668, 684, 700, 717, 736, 755, 775, 796, 819, 843, 869, 896,
            925, 955, 988, 1022, 1058, 1098, 1139, 1184, 1232, 1282, 1336
    };

    /** AC quantizer step by quantizer index, 8-bit samples (AV1 Ac_Qlookup[0]). */
    static final int[] quantAc = {
            4, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28,
            29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50,
            51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 63, 64, 65, 66, 67, 68, 69, 70, 71, 72,
            73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 91, 92, 93, 94,
            95, 96, 97, 98, 99, 100, 101, 102, 104, 106, 108, 110, 112, 114, 116, 118, 120, 122,
            124, 126, 128, 130, 132, 134, 136, 138, 140, 142, 144, 146, 148, 150, 152, 155, 158,
            161, 164, 167, 170, 173, 176, 179, 182, 185, 188, 191, 194, 197, 200, 203, 207, 211,
            215, 219, 223, 227, 231, 235, 239, 243, 247, 251, 255, 260, 265, 270, 275, 280, 285,
            290, 295, 300, 305, 311, 317, 323, 329, 335, 341, 347, 353, 359, 366, 373, 380, 387,
            394, 401, 408, 416, 424, 432, 440, 448, 456, 465, 474, 483, 492, 501, 510, 520, 530,
            540, 550, 560, 571, 582, 593, 604, 615, 627, 639, 651, 663, 676, 689, 702, 715, 729,
            743, 757, 771, 786, 801, 816, 832, 848, 864, 881, 898, 915, 933, 951, 969, 988, 1007,
            1026, 1046, 1066, 1087, 1108, 1129, 1151, 1173, 1196, 1219, 1243, 1267, 1292, 1317,
            1343, 1369, 1396, 1423, 1451, 1479, 1508, 1537, 1567, 1597, 1628, 1660, 1692, 1725,
            1759, 1793, 1828
    };

    /** cos(i * pi / 128) scaled by 2^bits, for bits 10..16 at index bits - 10. */
    static final int[][] cosineTable = new int[7][64];

    /** stage count of the 4-point and 8-point transforms */
    static final int[] coefCount = {4, 6};

    /** forward up/down shifts before columns, between passes and after rows, by size (4x4, 8x8) */
    static final int[][] forwardShift = {{2, 0, 0}, {2, -1, 0}};

    /** forward stage ranges, doubled, of the 4-point and 8-point DCT */
    static final int[][] forwardTable = {{0, 2, 3, 3}, {0, 2, 4, 5, 5, 5}};

    /** inverse shifts after rows and after columns, by size (4x4, 8x8) */
    static final int[][] inverseShift = {{0, -4}, {-1, -4}};

    /** extra range bits of the inverse transform's intermediates, by size (4x4, 8x8) */
    static final int[] inverseOffset = {5, 6};

    static {
        // Row bits - 10, so seven rows cover bits 10 to 16.
        for (int bits = 10; bits <= 16; bits++) {
            for (int i = 0; i < 64; i++) {
                // Example bits 12, i 32: cos(pi / 4) * 4096 = 2896.3, stored as 2896. Index 0
                // holds exactly 2^bits.
                cosineTable[bits - 10][i] = (int) Math.round(Math.cos(i * Math.PI / 128) * (1 << bits));
            }
        }
    }

    /**
     * Only static members; no instances.
     */
    private CodecMath() {
    }

    static int clamp(final int value, final int min, final int max) {
        // Assumes min <= max; otherwise values below min give min and all others give max.
        return value < min ? min : Math.min(value, max);
    }

    static long clamp(final long value, final long min, final long max) {
        return value < min ? min : Math.min(value, max);
    }

    /** number of bits needed to write value, 0 for 0 */
    static int bitLength(final long value) {
        // Example 5 gives 3; any negative value gives 64.
        return 64 - Long.numberOfLeadingZeros(value);
    }

    /** value / 2^bits rounded to nearest (halves up); bits 0 leaves it */
    static int shift(final int value, final int bits) {
        // Example shift(5, 1) = 3 and shift(-5, 1) = -2, so halves round toward plus infinity.
        // Above 31 bits, 1 << (bits - 1) wraps or goes negative.
        return bits == 0 ? value : (value + (1 << (bits - 1))) >> bits;
    }

    static long shift(final long value, final int bits) {
        // The 1L keeps the rounding offset in long, allowing bits up to 63.
        return bits == 0 ? value : (value + (1L << (bits - 1))) >> bits;
    }
}
