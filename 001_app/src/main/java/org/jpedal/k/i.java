package org.jpedal.k;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/** The directory for temporary cache files, and a file copy. */
public final class i {

    /** the temporary directory, ending with the separator */
    public static final String a_3 = System.getProperty("java.io.tmpdir").endsWith(java.io.File.separator)
            ? System.getProperty("java.io.tmpdir") : System.getProperty("java.io.tmpdir") + java.io.File.separator;

    private i() {
    }

    /** copies the file from to the file to */
    public static void a(final String from, final String to) throws IOException {
        // REPLACE_EXISTING overwrites the target; without it, Files.copy throws when the target
        // exists.
        Files.copy(Paths.get(from), Paths.get(to), StandardCopyOption.REPLACE_EXISTING);
    }
}
