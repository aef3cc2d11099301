/*
 * Fixed encoder parameters, quality 75 with lossy compression, exposed only through getters, since
 * no member changes either field.
 */
package app.image.codec4;

import app.image.format.option.EncoderParams;

public final class ImageQualitySettings implements EncoderParams {
    private int quality = 75;
    private CompressionMode mode = CompressionMode.LOSSY;

    public final int getQuality() {
        return quality;
    }

    public final CompressionMode getMode() {
        return mode;
    }
}
