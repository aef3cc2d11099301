/*
 * Writes a main channel and then up to eight extra channel slots. Each used slot first gets an
 * enabled/active bit pair, the unused slots get zero pairs, and only then does each used slot
 * write its full record.
 */
package app.image.codec2;

final class ChannelSet
{
    final Channel main = new Channel();
    private final Channel channels[] = new Channel[8];

    {
        for (int n = 0; n < channels.length; n++)
            channels[n] = new Channel();
    }

    /**
     * i counts the main channel as well, so i - 1 extra slots are used and i must not exceed 9.
     * For example, i = 3 writes two flag pairs plus six zero pairs, 16 bits in all, while i = 1
     * writes no pairs.
     */
    final void write(RangeEncoder rangeencoder, int i)
    {
        main.write(rangeencoder);

        for (int j = 0; j < i - 1; j++)
        {
            rangeencoder.encodeBit(channels[j].enabled);
            rangeencoder.encodeBit(channels[j].active);
        }
        if (i > 1)
            for (int k = i - 1; k < 8; k++)
                rangeencoder.encodeZeros(2);

        for (int l = 0; l < i - 1; l++)
            channels[l].write(rangeencoder);

    }
}
