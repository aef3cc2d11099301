package imaging.codec.io;

import app.image.Encoder;
import app.image.format.ImageFormat;
import image.decode.ImageFormats;

import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** Saves an image to a file in the format named by one of its extensions (bmp, gif, jpeg, pdf, png, tif ...). */
public final class ImageFileWriter {

    private ImageFileWriter() {
    }

    public static void write(final BufferedImage image, final String format, final File file) throws Exception {
        final ImageFormat imageFormat = ImageFormats.formatForExtension(format);
        // Checked before the file is opened, so an unknown format leaves the file untouched.
        if (imageFormat == null) {
            throw new IOException("Unsupported image format " + format);
        }
        final Encoder encoder = ImageFormats.createDecoder(imageFormat, null);
        // The file is created or truncated before encoding, so a failing encoder leaves it empty
        // or partial.
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
            encoder.write(image, out);
        }
    }
}
