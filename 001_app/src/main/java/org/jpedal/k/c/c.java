/*
 * Encrypts a counter block with AES for every 16 byte positions and XORs each byte with the key
 * stream byte at its position. The AES key is the first 16 bytes of the SHA-256 digest of the
 * given key. encrypt and decrypt do the same XOR, so either one undoes the other.
 */
package org.jpedal.k.c;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.jpedal.codec.crypto.StreamCipher;

/** AES in counter mode: each byte is XORed with the key stream byte at its position. */
public final class c implements StreamCipher {

    private final Cipher aes;
    private final byte[] block = new byte[16];
    private final byte[] counter = new byte[16];
    /**
     * -1 means no block is cached yet.
     */
    private long blockIndex = -1;

    public c(final byte[] key) {
        try {
            final byte[] aesKey = java.security.MessageDigest.getInstance("SHA-256").digest(key);
            aes = Cipher.getInstance("AES/ECB/NoPadding");
            aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, 0, 16, "AES"));
        } catch (final java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Synchronized because counter, block and blockIndex are shared between calls. Positions
     * within one block reuse the cached encryption.
     */
    private synchronized byte keyByte(final int position) {
        // Position 37 falls in block 2 at offset 5. The index fills counter bytes 8 to 15
        // big-endian, and bytes 0 to 7 stay zero.
        final long index = position >>> 4;
        if (index != blockIndex) {
            for (int i = 0; i < 8; i++) {
                counter[15 - i] = (byte) (index >>> (8 * i));
            }
            try {
                aes.doFinal(counter, 0, 16, block, 0);
            } catch (final java.security.GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
            blockIndex = index;
        }
        return block[position & 15];
    }

    @Override
    public byte encrypt(final byte b, final int position) {
        return (byte) (b ^ keyByte(position));
    }

    @Override
    public byte decrypt(final byte b, final int position) {
        return (byte) (b ^ keyByte(position));
    }
}
