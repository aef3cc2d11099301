package org.jpedal.decode;

/**
 * Coded bytes of a JPEG 2000 code block: as a segment read from a packet (data, start, end and
 * pass count), or as the result of the block encoder (pass count and bytes).
 */
public final class CodeBlockBytes {

    public byte[] data;
    public int start;
    public int end;
    public byte passCount;

    /** number of coding passes */
    public byte category;
    /** MQ coded bytes */
    public byte[] encoded;
}
