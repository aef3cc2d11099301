package org.jpedal.codec.crypto;

/** A byte cipher addressed by position, so that a stream can skip and still decrypt. */
public interface StreamCipher {

    /**
     * The position lets a byte be handled without processing the bytes before it.
     */
    byte encrypt(byte b, int position);

    byte decrypt(byte b, int position);
}
