package org.jpedal.imaging.data;

/**
 * How the samples of an image buffer are to be read: Binary marks two-colour data.
 */
public enum ImageMode {
    /**
     * The only constant. A buffer whose mode was never set holds null.
     */
    Binary
}
