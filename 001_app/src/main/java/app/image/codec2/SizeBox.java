/*
 * Writes a 'pitm' box carrying one item id, which is fixed at 1. clearFlags picks version 1 only
 * for ids above 65535, and write uses that version to emit the id as 16 or 32 bits, so clearFlags
 * has to run first.
 */
package app.image.codec2;

import image.decode.ByteStore;

final class SizeBox extends Box
{
    private int value;

    SizeBox()
    {
        value = 1;
        header = new BoxHeader();
        header.type = 0x7069746d; // 'pitm'
        header.extended = true;
    }

    @Override
    final void clearFlags()
    {
        header.version = (byte)(value > 65535 ? 1 : 0);
    }

    @Override
    final void write(ByteStore out)
    {
        int i = header.beginBox(out);
        if (header.version == 0)
            out.writeShort(value);
        else
            out.writeInt(value);
        header.endBox(out, i);
    }
}
