package app.image.gif;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.jupiter.api.Test;

class GifWriterTest {

    @Test
    void gifWrittenThenReadKeepsAFewColoursExactly() throws Exception {
        final int[] colours = {0x000000, 0xFFFFFF, 0xFF0000, 0x00FF00, 0x0000FF, 0x808080};
        // noisy and large enough for the LZW code table to fill up and be cleared
        final BufferedImage image = new BufferedImage(161, 120, BufferedImage.TYPE_INT_RGB);
        int seed = 1;
        for (int y = 0; y < 120; y++) {
            for (int x = 0; x < 161; x++) {
                seed = seed * 1103515245 + 12345;
                image.setRGB(x, y, colours[(seed >>> 16) % colours.length]);
            }
        }
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        new GifWriter().write(image, out);
        final BufferedImage read = new GifReader().decode(out.toByteArray());
        assertEquals(161, read.getWidth());
        assertEquals(120, read.getHeight());
        for (int y = 0; y < 120; y++) {
            for (int x = 0; x < 161; x++) {
                assertEquals(image.getRGB(x, y), read.getRGB(x, y), x + "," + y);
            }
        }
    }

    @Test
    void readerRefusesDataThatIsNotAGif() {
        assertThrows(IOException.class, () -> new GifReader().decode("PNG not a gif".getBytes()));
    }
}
