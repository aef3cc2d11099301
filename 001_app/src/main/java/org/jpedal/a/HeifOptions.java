package org.jpedal.a;

import app.image.format.option.EncoderParams;
import app.tiff.TiffFile;

/**
 * Options of the HEIF writer: the Exif block to embed with the image (none by default).
 */
public final class HeifOptions implements EncoderParams {

    /**
     * Nothing in this class sets it, so getExif always returns null.
     */
    private TiffFile exif;

    public TiffFile getExif() {
        return exif;
    }
}
