package org.jpedal.objects.pdf;

import java.nio.charset.StandardCharsets;

/** A cursor over the raw elements of a PDF array: references as "n g R", names, numbers, strings, nested values. */
public final class PdfArray {

    private final byte[][] values;
    private int current;

    public PdfArray(final byte[][] values) {
        this.values = values;
    }

    public int size() {
        return values.length;
    }

    public boolean hasMore() {
        return current < values.length;
    }

    /** the next element as text; advance moves past it */
    public String nextString(final boolean advance) {
        return new String(nextBytes(advance), StandardCharsets.ISO_8859_1);
    }

    /** the next element's raw bytes; advance moves past it */
    public byte[] nextBytes(final boolean advance) {
        final byte[] value = values[current];
        if (advance) {
            current++;
        }
        return value;
    }

    public void resetToStart() {
        current = 0;
    }
}
