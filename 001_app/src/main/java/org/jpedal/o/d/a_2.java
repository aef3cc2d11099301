package org.jpedal.o.d;

import java.awt.image.BufferedImage;

/**
 * Samples of a JPEG 2000 tile component or of one resolution level: origin, size and the samples
 * as floats, as bytes or as an image.
 */
public final class a_2 {

    public int a_3;
    public int b;
    /** width */
    public int c;
    /** height */
    public int d;
    public float[] e_3;
    public byte[] f_3;
    public BufferedImage g;
}
