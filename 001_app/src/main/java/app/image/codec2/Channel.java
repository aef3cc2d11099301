/*
 * Holds the settings of one channel and writes them as raw bits through RangeEncoder, never
 * through its adaptive contexts. init fills the fields and write emits them, so init has to run
 * before write.
 */
package app.image.codec2;

final class Channel
{
    byte enabled;
    private int count;
    private byte offset;
    private int mode;
    private final byte table[] = new byte[32];
    private byte stateA, stateB, stateC, stateD;
    byte active;
    private int code;


    final void init(int m, int offset, int slot)
    {
        this.enabled = 1;
        count = 0;
        this.offset = 0;
        this.mode = m;
        for (int i = 0; i < 32; i++)
            table[i] = 0;

        // Mode 0 falls through into case 1, so it sets both table[0] and table[1]; mode 1 sets
        // only table[1]; any other mode leaves the table all zero.
        switch (m)
        {
            case 0:
                table[0] = 1;

            case 1:
                table[1] = 1;
                break;
        }
        stateA = stateB = stateC = stateD = 0;
        active = 1;
        // The parameter offset shadows the field, which is always set to 0 here; the parameter
        // only feeds code. For example, offset 1 and slot 2 give 30 + 6 = 36, and since write
        // sends only 8 bits, values above 255 lose their high bits.
        code = 30 * offset + 3 * slot;
    }

    /**
     * An enabled channel emits 2 + 1 + 5 + 32 + 4 + 44 = 88 bits, followed by 8 more for code when
     * active is set.
     */
    final void write(RangeEncoder rangeencoder)
    {
        if (this.enabled != 0)
        {
            rangeencoder.encodeBits(0, 2);
            rangeencoder.encodeBit(0);
            rangeencoder.encodeBits(mode, 5);
            for (int i = 0; i < 32; i++)
                rangeencoder.encodeBit(table[i]);

            rangeencoder.encodeBit(0);
            rangeencoder.encodeBit(0);
            rangeencoder.encodeBit(0);
            rangeencoder.encodeBit(0);
            rangeencoder.encodeZeros(44);
        }
        if (active != 0)
            rangeencoder.encodeBits(code, 8);
    }
}
