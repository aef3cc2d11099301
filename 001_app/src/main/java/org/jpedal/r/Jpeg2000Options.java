package org.jpedal.r;

import app.image.codec.jpeg2000.option.FileFormat;
import app.image.format.option.EncoderParams;

/**
 * JPEG 2000 writer options: quality 0-100 (100 is lossless) and the file format. Set through
 * setOption("quality", "0".."100") and setOption("format", "jp2" or "j2k").
 */
public final class Jpeg2000Options implements EncoderParams {

    private int quality = 75;
    private FileFormat format = FileFormat.JP2;

    @Override
    public void setOption(final String key, final String value) {
        if ("quality".equalsIgnoreCase(key)) {
            // Clamped to 0..100, so 150 gives 100. Text that is not an integer throws
            // NumberFormatException.
            quality = Math.max(0, Math.min(100, Integer.parseInt(value.trim())));
        } else if ("format".equalsIgnoreCase(key)) {
            // Upper-cased to match the enum, so "jp2" gives JP2. An unknown name throws
            // IllegalArgumentException, and other keys are ignored.
            format = FileFormat.valueOf(value.trim().toUpperCase());
        }
    }

    /** quality */
    public int getQuality() {
        return quality;
    }

    /** file format */
    public FileFormat getFormat() {
        return format;
    }
}
