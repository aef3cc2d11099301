package app.image;

import java.awt.image.BufferedImage;
import java.io.File;

/** Reads an image file of one format, from its bytes or from a file. */
public interface ImageDecoder {

    /**
     * Declared to throw any Exception, so callers must catch broadly.
     */
    BufferedImage decode(byte[] data) throws Exception;

    BufferedImage decode(File file) throws Exception;
}
