/*
 * Round-trip tests for GifReader: indexed images written by the JDK GIF writer are read back and
 * compared pixel by pixel through getRGB, for rows written in order and for interlaced rows. Two
 * more tests refuse input that is not GIF and check that a hand-built frame smaller than its
 * logical screen lands at its offset.
 */
package app.image.gif;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.junit.jupiter.api.Test;

class GifReaderTest {

    @Test
    void readsAFewColoursExactly() throws Exception {
        final int[] colours = {0x000000, 0xFFFFFF, 0xFF0000, 0x00FF00, 0x0000FF, 0x808080};
        // noisy and large enough for the LZW code table to fill up and be cleared
        final byte[] r = new byte[6], g = new byte[6], b = new byte[6];
        for (int i = 0; i < 6; i++) {
            r[i] = (byte) (colours[i] >> 16);
            g[i] = (byte) (colours[i] >> 8);
            b[i] = (byte) colours[i];
        }
        // A 6-entry palette holds the six colours exactly, so setRGB stores each one without
        // change and getRGB can be compared exactly.
        final BufferedImage image = new BufferedImage(161, 120, BufferedImage.TYPE_BYTE_INDEXED, new IndexColorModel(8, 6, r, g, b));
        int seed = 1;
        for (int y = 0; y < 120; y++) {
            for (int x = 0; x < 161; x++) {
                // A linear congruential step in int arithmetic that wraps on overflow; the
                // unsigned top 16 bits pick one of the six colours, and the fixed start gives the
                // same image on every run.
                seed = seed * 1103515245 + 12345;
                image.setRGB(x, y, colours[(seed >>> 16) % colours.length]);
            }
        }
        assertReadBack(image, ImageWriteParam.MODE_DISABLED); // rows in order, not interlaced
    }

    @Test
    void readsInterlacedRowsInPlace() throws Exception {
        // Each row gets a different palette index, y * 11 from 0 to 220, and 21 rows are enough to
        // span every interlace pass.
        final BufferedImage image = new BufferedImage(7, 21, BufferedImage.TYPE_BYTE_INDEXED);
        for (int y = 0; y < 21; y++) {
            for (int x = 0; x < 7; x++) {
                image.getRaster().setSample(x, y, 0, y * 11);
            }
        }
        assertReadBack(image, ImageWriteParam.MODE_DEFAULT); // the writer's default: interlaced
    }

    private static void assertReadBack(final BufferedImage image, final int progressiveMode) throws Exception {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // GifWriter runs PdfCore's start checks, which end a JVM not started as the launcher starts the program
        final ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        final ImageWriteParam param = writer.getDefaultWriteParam();
        param.setProgressiveMode(progressiveMode);
        try (ImageOutputStream stream = ImageIO.createImageOutputStream(out)) {
            writer.setOutput(stream);
            writer.write(null, new IIOImage(image, null, null), param);
        }
        final BufferedImage read = new GifReader().decode(out.toByteArray());
        assertEquals(image.getWidth(), read.getWidth());
        assertEquals(image.getHeight(), read.getHeight());
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                // getRGB includes alpha, so the reader must also give opaque pixels where the
                // source has them.
                assertEquals(image.getRGB(x, y), read.getRGB(x, y), x + "," + y);
            }
        }
    }

    @Test
    void readerRefusesDataThatIsNotAGif() {
        // The text's bytes do not start with a GIF signature.
        assertThrows(IOException.class, () -> new GifReader().decode("PNG not a gif".getBytes()));
    }

    @Test
    void frameSmallerThanTheScreenIsPlacedAtItsOffset() throws Exception {
        // a 3 x 2 screen with four greys; a 2 x 1 frame at (1, 1), LZW codes clear, 1, 2, end
        final byte[] gif = {'G', 'I', 'F', '8', '9', 'a', 3, 0, 2, 0, (byte) 0x81, 0, 0,
                0, 0, 0, 85, 85, 85, (byte) 170, (byte) 170, (byte) 170, (byte) 255, (byte) 255, (byte) 255,
                0x2C, 1, 0, 1, 0, 2, 0, 1, 0, 0, 2, 2, (byte) 0x8C, 0x0A, 0, 0x3B};
        final BufferedImage read = new GifReader().decode(gif);
        // Index 1 of the grey table is 0x555555 and index 2 is 0xAAAAAA, both opaque; the frame's
        // first pixel lands at (1, 1) and its second at (2, 1).
        assertEquals(0xFF555555, read.getRGB(1, 1));
        assertEquals(0xFFAAAAAA, read.getRGB(2, 1));
    }
}
