package app.image;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

/** Writes an image to a stream in one file format. */
public interface Encoder {

    /**
     * A failure writing to out surfaces as IOException.
     */
    void write(BufferedImage image, OutputStream out) throws IOException;
}
