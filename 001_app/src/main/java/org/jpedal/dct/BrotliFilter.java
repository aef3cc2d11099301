/*
 * Decompresses Brotli data with BrotliInputStream, either from a whole byte array or by streaming
 * from b into d. The streaming form also stores the given cache map in the inherited field. Each
 * call closes its decoder, which also closes the wrapped input.
 */
package org.jpedal.dct;

import app.image.codec3.Codec;
import app.image.codec3.StoredParams;
import org.brotli.dec.BrotliInputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Map;

public final class BrotliFilter extends Codec {

    public BrotliFilter(final StoredParams params) { super(params); }

    @Override
    public final byte[] transformBytes(final byte[] in) throws IOException {
        // readAllBytes reads the decompressed data until the decoder reports its end.
        try (final BrotliInputStream out = new BrotliInputStream(new ByteArrayInputStream(in))){
            return out.readAllBytes();
        }
    }

    @Override
    public final void transformStreams(final BufferedInputStream b, BufferedOutputStream d, final String path, final Map cache) throws IOException {
        this.cache = cache;
        try (final BrotliInputStream out = new BrotliInputStream(b)) { out.transferTo(d); }
    }
}
