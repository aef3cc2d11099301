package org.jpedal.image.color;

/**
 * JPEG 2000 quantization of an image or of one component (QCD and QCC marker segments).
 */
public final class ImageComponent {

    public int guardBits;
    /** 0 none, 1 scalar derived, 2 scalar expounded */
    public int style;
    /** true when exponents and mantissas are given for every subband */
    public boolean perSubband;
    /**
     * Exponents and mantissas pair by index, one pair per subband when perSubband is set.
     */
    public int[] exponents;
    public int[] mantissas;
}
