/*
 * Writes an 'ispe' box with the extended header flag set. Its payload is two 32-bit integers,
 * first then second, placed between beginBox and endBox.
 */
package app.image.codec2;

import image.decode.ByteStore;

final class PairBox extends Box
{
    int first, second;

    PairBox()
    {
        header = new BoxHeader();
        header.type = 0x69737065; // 'ispe'
        header.extended = true;
    }

    @Override
    final void write(ByteStore out)
    {
        int i = header.beginBox(out);
        out.writeInt(first);
        out.writeInt(second);
        header.endBox(out, i);
    }
}
