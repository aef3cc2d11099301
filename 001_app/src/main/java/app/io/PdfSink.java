package app.io;

import java.io.IOException;

/** Where a PDF writer sends its bytes; the position gives the offsets of the cross-reference table. */
public interface PdfSink {

    /** bytes written so far */
    int position();

    /**
     * Appends all of data, and position() then includes those bytes.
     */
    void write(byte[] data) throws IOException;
}
