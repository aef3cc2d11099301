package image.jpeg;

import app.image.Encoder;
import app.image.codec4.ImageQualitySettings;
import app.image.format.option.EncoderParams;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * Writes an image as a baseline JFIF JPEG (the JDK's JPEG writer does the coding). Gray images stay
 * one-channel; every other type, alpha included, is drawn onto opaque RGB first.
 */
public final class JpegDecoder implements Encoder {

    private ImageQualitySettings settings = new ImageQualitySettings();

    public JpegDecoder(final EncoderParams params) {
        // Non-null params must be ImageQualitySettings, otherwise the cast throws ClassCastException.
        if (params != null) {
            settings = (ImageQualitySettings) params;
        }
    }

    public JpegDecoder() {
    }

    @Override
    public void write(final BufferedImage image, final OutputStream out) throws IOException {
        BufferedImage src = image;
        // Alpha is dropped by drawing onto a fresh opaque RGB image; since that image starts all
        // zero, transparent areas come out black.
        if (src.getType() != BufferedImage.TYPE_BYTE_GRAY && src.getType() != BufferedImage.TYPE_INT_RGB) {
            src = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
            src.createGraphics().drawImage(image, 0, 0, null);
        }
        // The first registered JPEG writer; next() throws NoSuchElementException if there is none.
        final ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        final ImageWriteParam param = writer.getDefaultWriteParam();
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        // The percent becomes 0..1, e.g. 75 gives 0.75; a setting outside 0..100 makes
        // setCompressionQuality throw IllegalArgumentException.
        param.setCompressionQuality(settings.getQuality() / 100f);
        try (ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
            writer.setOutput(ios);
            writer.write(null, new IIOImage(src, null, null), param);
        } finally {
            // Runs even when writing fails, so the writer's resources are always released.
            writer.dispose();
        }
    }
}
