/*
 * Writes a 'pasp' box whose payload is two 32-bit integers, first then second. Unlike the other
 * boxes here, it does not set header.extended.
 */
package app.image.codec2;

import image.decode.ByteStore;

final class OffsetBox extends Box
{
    int first, second;

    OffsetBox()
    {
        header = new BoxHeader();
        header.type = 0x70617370; // 'pasp'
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
