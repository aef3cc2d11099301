package org.jpedal.utils;

import java.io.ByteArrayOutputStream;

/**
 * A growing byte array that decoders append to one byte at a time.
 */
public final class ByteArrayBuilder extends ByteArrayOutputStream {

    /**
     * A negative initialSize throws; the buffer still grows past the size given.
     */
    public ByteArrayBuilder(final int initialSize) {
        super(initialSize);
    }

    /** Appends the low 8 bits of value. */
    public void append(final int value) {
        write(value);
    }
}
