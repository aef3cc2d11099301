package org.jpedal.j;

/**
 * JPEG frame values the scan decoder reads.
 */
public final class JpegFrame {

    /** MCUs per line */
    public int mcusPerLine;

    /** MCUs per column */
    public int mcusPerColumn;

    /** progressive (SOF2) frame */
    public boolean progressive;
}
