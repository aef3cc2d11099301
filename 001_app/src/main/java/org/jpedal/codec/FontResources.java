package org.jpedal.codec;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.jpedal.utils.ErrorLog;

/**
 * The document's image cache: images decoded once (masks, forms, XObjects) kept under a key, in memory or
 * spilled to a temporary file. An entry is named by its key with ".jpl", the name of its file on disk; a key
 * stored with no image is known but holds nothing yet.
 */
public class FontResources {

    private static final String SUFFIX = ".jpl";

    private final Map<String, BufferedImage> images = new HashMap<>();
    private final Map<String, File> files = new HashMap<>();

    /** whether an entry of this name (key with ".jpl") is stored */
    public boolean isCached(final String name) {
        // Takes the name with ".jpl", unlike getImage and storeImage, which take the bare key.
        return images.containsKey(name) || files.containsKey(name);
    }

    /** the image stored under the key, or null */
    public BufferedImage getImage(final String key) {
        final String name = key + SUFFIX;
        // A disk entry is read and decoded again on every call, giving a new image each time. A
        // key stored with a null image gives null.
        final File file = files.get(name);
        if (file == null) {
            return images.get(name);
        }
        try (InputStream in = new BufferedInputStream(Files.newInputStream(file.toPath()))) {
            return BitImageCodec.readImage(in);
        } catch (final IOException e) {
            ErrorLog.log("Cached image " + key + " not read: " + e.getMessage());
            return null;
        }
    }

    /** keeps the image under the key, in a temporary file when onDisk is set */
    public void storeImage(final String key, final BufferedImage image, final boolean onDisk) {
        final String name = key + SUFFIX;
        // Drops any earlier entry and its file, so a name is never in both maps.
        remove(name);
        if (onDisk && image != null) {
            try {
                final File file = File.createTempFile("jpedal", SUFFIX, new File(org.jpedal.k.i.a_3));
                // The file is removed at exit if clear or a later store does not remove it first.
                file.deleteOnExit();
                try (OutputStream out = new BufferedOutputStream(Files.newOutputStream(file.toPath()))) {
                    BitImageCodec.writeImage(image, out);
                }
                files.put(name, file);
                return;
            } catch (final IOException e) {
                // The temporary file made before the failure is not tracked and is left until
                // exit.
                ErrorLog.log("Image " + key + " kept in memory: " + e.getMessage());
            }
        }
        // Reached when onDisk is false, when the image is null or when writing failed. A null
        // image still marks the key as known.
        images.put(name, image);
    }

    private void remove(final String name) {
        images.remove(name);
        final File file = files.remove(name);
        if (file != null) {
            file.delete();
        }
    }

    /** drops every entry and deletes the files */
    public void clear() {
        images.clear();
        for (final File file : files.values()) {
            file.delete();
        }
        files.clear();
    }
}
