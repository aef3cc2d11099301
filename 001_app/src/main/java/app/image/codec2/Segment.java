/*
 * Holder for start and end positions, a length and a byte array; nothing is set at construction.
 */
package app.image.codec2;

final class Segment {
    long start;
    long end;
    int length;
    byte[] data;

    Segment() {
    }
}
