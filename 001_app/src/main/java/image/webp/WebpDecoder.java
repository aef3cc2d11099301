package image.webp;

import app.image.Encoder;
import app.image.codec4.ImageQualitySettings;
import app.image.format.option.EncoderParams;
import webp.encoder.WebpEncoder;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes an image as a lossy WebP file (despite the name, the WebP encoder of ImageFormats).
 * Quality 0..100 maps onto the VP8 quantizer index 127..0.
 */
public final class WebpDecoder implements Encoder {

    /** widths and heights are 14-bit fields in the VP8 frame header */
    private static final int MAX_SIZE = 16383;

    private ImageQualitySettings settings = new ImageQualitySettings();

    public WebpDecoder(final EncoderParams params) {
        // Non-null params must be ImageQualitySettings, otherwise the cast throws ClassCastException.
        if (params != null) {
            settings = (ImageQualitySettings) params;
        }
    }

    @Override
    public void write(final BufferedImage image, final OutputStream out) throws IOException {
        // Checked before encoding, so nothing is written for an oversized image.
        if (image.getWidth() > MAX_SIZE || image.getHeight() > MAX_SIZE) {
            throw new IOException("WebP images are at most " + MAX_SIZE + " pixels wide and high");
        }
        // Out-of-range settings are clamped, not refused.
        final int quality = Math.max(0, Math.min(100, settings.getQuality()));
        // Higher quality means a lower index, e.g. 75 gives round(31.75) = 32, 100 gives 0 and 0
        // gives 127.
        WebpEncoder.encode(image, out, Math.round((100 - quality) * 127 / 100f));
    }
}
