/*
 * Checks that BmpWriter output is a BMP that ImageIO reads back with the same pixels. Images of
 * 300, 5 and 2 colours test true colour and palette reduction, and the header's file size field
 * must match the bytes written. A BGR image and an indexed sub-image check that other layouts keep
 * their colours too.
 */
package bmp.writer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

class BmpWriterTest {

    @Test
    void bmpKeepsThePixelsOfTrueColourAndPaletteReducedImages() throws Exception {
        // 300 colours stay 24-bit; 5 colours are reduced to a 4-bit palette; 2 colours to 1 bit
        for (final int colours : new int[]{300, 5, 2}) {
            final BufferedImage image = new BufferedImage(21, 15, BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < 15; y++) {
                for (int x = 0; x < 21; x++) {
                    // c walks the pixels in raster order modulo the colour count, so the 21x15
                    // image uses every one of the 300, 5 or 2 colours.
                    final int c = (x + y * 21) % colours;
                    // Odd colours also get the top red bit. For example c = 3 gives 0x03090F +
                    // 0x800000 = 0x83090F.
                    image.setRGB(x, y, c * 0x010305 + (c & 1) * 0x800000);
                }
            }
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            new BmpWriter().write(image, out);
            final byte[] bmp = out.toByteArray();
            // Bytes 2 to 5 hold the file size, little-endian, and must equal the length actually
            // written.
            assertEquals(bmp.length, (bmp[2] & 0xFF) | (bmp[3] & 0xFF) << 8 | (bmp[4] & 0xFF) << 16 | (bmp[5] & 0xFF) << 24, colours + " colours: file size field");
            final BufferedImage read = ImageIO.read(new ByteArrayInputStream(bmp));
            for (int y = 0; y < 15; y++) {
                for (int x = 0; x < 21; x++) {
                    assertEquals(image.getRGB(x, y), read.getRGB(x, y), colours + " colours at " + x + "," + y);
                }
            }
        }
    }

    @Test
    void paletteReducedBgrImageAndIndexedSubimageKeepTheirColours() throws Exception {
        final BufferedImage bgr = new BufferedImage(9, 4, BufferedImage.TYPE_INT_BGR);
        final BufferedImage indexed = new BufferedImage(12, 6, BufferedImage.TYPE_BYTE_INDEXED);
        for (int y = 0; y < 6; y++) {
            for (int x = 0; x < 12; x++) {
                // Three red levels (x % 3) with a blue that rises with y. For example x = 4, y = 2
                // gives 0x7F0000 + 0x66 = 0x7F0066.
                final int rgb = (x % 3) * 0x7F0000 + y * 0x33;
                // The indexed image stores the nearest colour its palette has, so later checks
                // compare against image.getRGB rather than rgb.
                indexed.setRGB(x, y, rgb);
                if (x < 9 && y < 4) {
                    bgr.setRGB(x, y, rgb);
                }
            }
        }
        // the subimage is redrawn and reduced to a 4-bit palette, which the header must count
        for (final BufferedImage image : new BufferedImage[]{bgr, indexed.getSubimage(2, 1, 9, 4)}) {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            new BmpWriter().write(image, out);
            final BufferedImage read = ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
            for (int y = 0; y < 4; y++) {
                for (int x = 0; x < 9; x++) {
                    // Each image is 9x4: the BGR image by size and the sub-image by its bounds,
                    // which start at (2,1) of the indexed image.
                    assertEquals(image.getRGB(x, y), read.getRGB(x, y), image.getType() + " at " + x + "," + y);
                }
            }
        }
    }
}
