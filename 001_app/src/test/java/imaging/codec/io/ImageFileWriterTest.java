/*
 * Writes one RGB image through ImageFileWriter as BMP, PNG and TIFF, reads each file back with
 * ImageIO and compares two pixels, then checks that an unknown format name raises IOException.
 */
package imaging.codec.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImageFileWriterTest {

    @TempDir
    Path dir;

    @Test
    void savesInTheFormatOfTheChoosersExtension() throws Exception {
        final BufferedImage image = new BufferedImage(6, 4, BufferedImage.TYPE_INT_RGB);
        image.setRGB(2, 1, 0xFF0000);
        for (final String format : new String[]{"bmp", "png", "tif"}) {
            final File file = dir.resolve("image." + format).toFile();
            ImageFileWriter.write(image, format, file);
            final BufferedImage read = ImageIO.read(file);
            // The red pixel set at (2,1) and the untouched black one at (0,0) must both come back
            // opaque; the format name is the failure message.
            assertEquals(0xFFFF0000, read.getRGB(2, 1), format);
            assertEquals(0xFF000000, read.getRGB(0, 0), format);
        }
        assertThrows(IOException.class, () -> ImageFileWriter.write(image, "xyz", dir.resolve("image.xyz").toFile()));
    }
}
