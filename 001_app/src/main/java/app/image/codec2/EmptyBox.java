/*
 * Declares a 'meta' box with the extended header flag set and no payload fields of its own.
 */
package app.image.codec2;

final class EmptyBox extends Box
{
    EmptyBox()
    {
        header = new BoxHeader();
        header.type = 0x6d657461; // 'meta'
        header.extended = true;
    }
}
