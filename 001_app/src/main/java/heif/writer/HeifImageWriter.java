/*
 * Writes an image by wrapping it, encoding it into a ByteStore through BmpSettings.encodeImage
 * with the exif value from its options, and copying the used bytes to the stream.
 */
package heif.writer;

import app.image.AbstractImageWriter;
import app.image.Encoder;
import app.image.format.option.EncoderParams;
import app.image.codec2.BmpSettings;
import image.decode.ByteStore;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import org.jpedal.a.HeifOptions;

/**
 * This writes HEIF images.
 */
public final class HeifImageWriter extends AbstractImageWriter implements Encoder {

    /**
     * The default options stay in use when the constructor receives null.
     */
    private HeifOptions settings = new HeifOptions();

    public HeifImageWriter() {
        super();
    }

    public HeifImageWriter(final EncoderParams settings) {
        super();

        if (settings != null) {
            // The cast throws ClassCastException for any EncoderParams that is not a HeifOptions.
            this.settings = (HeifOptions) settings;
        }
    }

    @Override
    public final void write(final BufferedImage image, final OutputStream out) throws IOException {

        final BufferedImage newImage = wrapImage(image);

        //encode into byte store
        final ByteStore buffer = new ByteStore();
        // The whole output is built in memory first, and then only buffer.data up to buffer.size
        // is sent to out.
        BmpSettings.encodeImage(newImage, buffer, settings.getExif());

        //write encoded bytes
        out.write(buffer.data, 0, buffer.size);
    }
}
