package org.jpedal.dct;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.zip.Deflater;

import app.image.codec3.FilteredCodec;
import app.image.codec3.PixelParams;
import org.jpedal.codec.DecoderBase;

/** FlateDecode: zlib inflate followed by the TIFF or PNG predictor of the parameters; and the deflate that writers use. */
public final class l extends FilteredCodec {

    public l(final PixelParams params) {
        super(params);
    }

    @Override
    public byte[] transformBytes(final byte[] data) throws Exception {
        return filterBytes(DecoderBase.inflate(data));
    }

    @Override
    public void transformStreams(final BufferedInputStream input, final BufferedOutputStream output, final String keyHash,
                                 final Map cache) throws Exception {
        this.cache = cache;
        final byte[] data = DecoderBase.inflate(input.readAllBytes());
        filterStream(new BufferedInputStream(new ByteArrayInputStream(data)), output);
        output.flush();
    }

    /** zlib data of the bytes at a compression level (-1 is the default level) */
    public static byte[] deflate(final byte[] data, final int level) {
        final Deflater deflater = new Deflater(level);
        deflater.setInput(data);
        deflater.finish();
        final ByteArrayOutputStream out = new ByteArrayOutputStream(data.length / 2 + 64);
        final byte[] buffer = new byte[16384];
        while (!deflater.finished()) {
            out.write(buffer, 0, deflater.deflate(buffer));
        }
        deflater.end();
        return out.toByteArray();
    }
}
