/*
 * Base for codecs that take pixel settings from their parameters and can run data through a
 * predictor step. The constructor copies bit depth, colours and predictor unless a value is -1,
 * which keeps the field default, while type is copied as given. Both filter methods pass data
 * through unchanged when type is 1; otherwise they hand it, with the stored settings, to the
 * shared predictor routine.
 */
package app.image.codec3;

import app.image.AbstractImageWriter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public abstract class FilteredCodec extends Codec {
    protected int type = 1, colors = 1, bitDepth = 8, predictor = 1;

    public FilteredCodec(final CodecParams params) {
        super(params);

        // A settings object that is not a PixelParams subclass fails here with a
        // ClassCastException.
        final PixelParams pixelParams = (PixelParams) params;

        final int bitDepth = pixelParams.getBitDepth();
        if (bitDepth != -1) this.bitDepth = bitDepth;

        final int colors = pixelParams.getColors();
        if (colors != -1) this.colors = colors;

        final int predictor = pixelParams.getPredictor();
        if (predictor != -1) this.predictor = predictor;

        type = pixelParams.getType();
    }

    protected final byte[] filterBytes(final byte[] data) throws Exception {
        // Type 1 returns the caller's own array, not a copy.
        if (type == 1) return data;
        else {
            final ByteArrayInputStream in = new ByteArrayInputStream(data);
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            AbstractImageWriter.applyPredictor(type, in, out, colors, bitDepth, predictor);
            in.close();
            return out.toByteArray();
        }
    }

    protected final void filterStream(BufferedInputStream input, final BufferedOutputStream output) throws Exception {
        if (type == 1) input.transferTo(output);
        else AbstractImageWriter.applyPredictor(type, input, output, colors, bitDepth, predictor);
    }
}
