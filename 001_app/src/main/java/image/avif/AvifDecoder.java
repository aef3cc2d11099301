// Stand-in: an AV1 encoder is out of reach of this project; AVIF is offered by the save dialogs
// (ImageFormats' extensions) but no file is written in it.
package image.avif;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import app.image.Encoder;
import app.image.format.option.EncoderParams;

/**
 * The AVIF encoder of ImageFormats: it refuses to write.
 */
public final class AvifDecoder implements Encoder {

    /**
     * The params are ignored, so any value, null included, is accepted.
     */
    public AvifDecoder(final EncoderParams params) {
    }

    @Override
    public void write(final BufferedImage image, final OutputStream out) throws IOException {
        // Every call throws before anything reaches out.
        throw new IOException("AVIF writing is not supported");
    }
}
