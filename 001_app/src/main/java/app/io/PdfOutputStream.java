package app.io;

import java.io.IOException;
import java.io.OutputStream;

/** A PdfSink over an OutputStream that counts the bytes written through it. */
public final class PdfOutputStream implements PdfSink {

    private final OutputStream out;
    /**
     * This is an int count, so more than Integer.MAX_VALUE bytes wrap negative.
     */
    private int position;

    public PdfOutputStream(final OutputStream out) {
        this.out = out;
    }

    @Override
    public int position() {
        return position;
    }

    @Override
    public void write(final byte[] data) throws IOException {
        out.write(data);
        // It is counted only after the write returns, so a failed write leaves the position
        // unchanged.
        position += data.length;
    }

    /**
     * flush is not part of PdfSink, so callers need this type to reach it.
     */
    public void flush() throws IOException {
        out.flush();
    }
}
