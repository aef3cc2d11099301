package org.jpedal.font.io;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A font file too large to be read into memory at once: its bytes are read from the file when asked for.
 */
public final class FontFileData {

    /** files longer than this many bytes are read through a FontFileData; a negative value reads all at once */
    public static int maxSize = 16 * 1024 * 1024;

    private final String path;

    public FontFileData(final String path) {
        this.path = path;
    }

    /**
     * @return the bytes from offset on, at most length of them, or null when the file can't be read
     */
    public byte[] getBytes(final long offset, final int length) {
        // The file is opened and closed again on every call.
        try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
            // Clamped to what lies past offset: length 100, offset 90, asking 20 gives 10 bytes.
            // An offset past the end gives an empty array, not null.
            final int count = (int) Math.max(0, Math.min(length, file.length() - offset));
            final byte[] data = new byte[count];
            file.seek(offset);
            file.readFully(data);
            return data;
        } catch (final IOException e) {
            return null;
        }
    }

    public long length() {
        // File.length gives 0 for a missing file.
        return new java.io.File(path).length();
    }
}
