package org.jpedal.o.d;

import java.awt.image.BufferedImage;

/**
 * Samples of a JPEG 2000 tile component or of one resolution level: origin, size and the samples
 * as floats, as bytes or as an image.
 */
public final class TileSamples {

    public int x;
    public int y;
    public int width;
    public int height;
    public float[] samples;
    public byte[] bytes;
    public BufferedImage image;
}
