package image.png;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

class PngDecoder2Test {

    @Test
    void pngKeepsThePixelsOfGrayRgbAndRgba() throws Exception {
        for (final int type : new int[]{BufferedImage.TYPE_BYTE_GRAY, BufferedImage.TYPE_INT_RGB, BufferedImage.TYPE_INT_ARGB}) {
            final BufferedImage image = new BufferedImage(5, 3, type);
            for (int y = 0; y < 3; y++) {
                for (int x = 0; x < 5; x++) {
                    image.setRGB(x, y, (x * 50) << 24 | (y * 100) << 16 | (x * 60) << 8 | 40 + x * y);
                }
            }
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            new PngDecoder2(null).write(image, out);
            final BufferedImage read = ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
            for (int y = 0; y < 3; y++) {
                for (int x = 0; x < 5; x++) {
                    assertEquals(image.getRGB(x, y), read.getRGB(x, y), "type " + type + " at " + x + "," + y);
                }
            }
        }
    }
}
