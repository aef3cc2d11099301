/*
 * Base for transformations that rewrite a file under its own name. processFile creates a temp
 * file, records its path in the cache, and deletes the original. It then reads the temp file and
 * writes to the original path through the subclass's transformStreams. A key given earlier through
 * setKey wraps both streams in DecryptingInputStream and EncryptingOutputStream.
 */
package app.image.codec3;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.jpedal.codec.DecryptingInputStream;
import org.jpedal.codec.EncryptingOutputStream;

public abstract class Codec {
    protected Map cache; // Temp file paths created by processFile
    private byte[] key;

    protected Codec(final CodecParams params) {
        params.getMode();
        cache = new HashMap();
    }

    protected Codec() {
        cache = new HashMap();
    }

    public abstract byte[] transformBytes(final byte[] data) throws Exception;

    public abstract void transformStreams(final BufferedInputStream input, final BufferedOutputStream output, final String keyHash, final Map cache) throws Exception;

    public boolean supportsStreaming() {
        return false;
    }

    // Transforms the file in place from a temp copy, ciphered when a key is set
    public final void processFile(final String name) throws Exception {
        final File dirName = File.createTempFile("jpedal", ".raw", new File(org.jpedal.k.i.a_3));
        // The same map is passed to transformStreams, so a subclass can see every temp path made
        // so far.
        cache.put(dirName.getAbsolutePath(), "x");
        org.jpedal.k.i.a(name, dirName.getAbsolutePath());

        // delete the original file
        new File(name).delete();

        final Path path = Paths.get(name);

        // Both streams are built from the same key, so the temp file must hold data ciphered with
        // it.
        if (key != null) {
            final BufferedOutputStream out = new BufferedOutputStream(new EncryptingOutputStream(Files.newOutputStream(path), new org.jpedal.k.c.c(key)));
            final BufferedInputStream in = new BufferedInputStream(new DecryptingInputStream(Files.newInputStream(dirName.toPath()), new org.jpedal.k.c.c(key)));
            transformStreams(in, out, name, cache);
            in.close();
            out.close();

        } else {
            final BufferedOutputStream out = new BufferedOutputStream(Files.newOutputStream(path));
            final BufferedInputStream in = new BufferedInputStream(Files.newInputStream(dirName.toPath()));
            transformStreams(in, out, name, cache);
            in.close();
            out.close();
        }
    }

    /**
     * Affects only later processFile calls; null selects the unwrapped streams.
     */
    public final void setKey(final byte[] key) {
        this.key = key;
    }
}
