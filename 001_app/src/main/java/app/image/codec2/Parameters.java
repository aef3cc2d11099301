/*
 * Holds one adaptive context for RangeEncoder.encodeContext. mode is the bit value taken as more
 * probable and bits is the state index into its tables.
 */
package app.image.codec2;

final class Parameters
{
    int mode;
    int bits;

    Parameters()
    {
        mode = 1;
        bits = 7;
    }
}
