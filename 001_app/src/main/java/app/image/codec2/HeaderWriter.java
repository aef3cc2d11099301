/*
 * Writes a fixed 16-bit header as raw bits: one zero bit, two 6-bit fields and one 3-bit field.
 */
package app.image.codec2;

final class HeaderWriter
{

    int value;

    static void writeHeader(RangeEncoder rangeencoder, int i, int j, int k)
    {
        rangeencoder.encodeZeros(1);
        rangeencoder.encodeBits(i, 6);
        rangeencoder.encodeBits(j, 6);
        // Stores k + 1, so k must lie in -1..6 to fit in 3 bits; larger values lose their high
        // bits.
        rangeencoder.encodeBits(k + 1, 3);
    }
}
