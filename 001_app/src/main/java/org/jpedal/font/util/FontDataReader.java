package org.jpedal.font.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.jpedal.utils.ErrorLog;

/**
 * Reads a font file from disk.
 */
public final class FontDataReader {

    private FontDataReader() {
    }

    /**
     * @return the bytes of the file, or null when it can't be read
     */
    public static byte[] read(final String path) {
        try {
            return Files.readAllBytes(Paths.get(path));
        } catch (final IOException | RuntimeException e) {
            ErrorLog.writeLog("Exception " + e + " reading font file " + path);
            return null;
        }
    }
}
