/*
 * Decodes Ascii85 text with Ascii85InputStream, either from a whole byte array or by streaming
 * from b into buf. The streaming form also stores the given cache map in the inherited field.
 * Closing the decoder closes the wrapped input too.
 */
package org.jpedal.dct;

import app.image.codec3.Codec;
import app.image.codec3.CodecParams;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Map;

public final class Ascii85Filter extends Codec {

    public Ascii85Filter(final CodecParams params) { super(params); }

    @Override
    public final byte[] transformBytes(byte[] in) throws IOException {
        try (final Ascii85InputStream out = new Ascii85InputStream(new ByteArrayInputStream(in))) { return out.readAllBytes(); }
    }

    @Override
    public final void transformStreams(final BufferedInputStream b, BufferedOutputStream buf, final String path, final Map cache) throws IOException {
        this.cache = cache;
        try (final Ascii85InputStream out = new Ascii85InputStream(b)) { out.transferTo(buf); }
    }
}
