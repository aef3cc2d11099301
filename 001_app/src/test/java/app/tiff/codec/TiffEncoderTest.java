/*
 * Round-trips images through TiffEncoder and the ImageIO TIFF reader. The compression is chosen
 * through the image.tiff.compression system property, which is set only around each write. NONE,
 * DEFLATE and LZW must reproduce every pixel of grey, RGB and ARGB images exactly. JPEG must keep
 * two flat colours within 11 per channel.
 */
package app.tiff.codec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import image.tiff.options.TiffOptions;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

class TiffEncoderTest {

    private static byte[] write(final BufferedImage image, final String compression) throws Exception {
        // The property is set before TiffOptions is built and is cleared in finally, so a failed
        // write does not leave it set for later tests.
        System.setProperty("image.tiff.compression", compression);
        try {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            new TiffEncoder(new TiffOptions()).write(image, out);
            return out.toByteArray();
        } finally {
            System.clearProperty("image.tiff.compression");
        }
    }

    private static BufferedImage sample(final int type) {
        final BufferedImage image = new BufferedImage(7, 5, type);
        for (int y = 0; y < 5; y++) {
            for (int x = 0; x < 7; x++) {
                // Alpha falls from 255 to 75 across x. Red is x * 36, green is y * 60 and blue is
                // x * y * 9, all below 256 for the 7x5 size.
                image.setRGB(x, y, (255 - x * 30) << 24 | (x * 36) << 16 | (y * 60) << 8 | (x * y * 9));
            }
        }
        return image;
    }

    @Test
    void losslessCompressionsKeepThePixelsOfGrayRgbAndArgb() throws Exception {
        for (final String compression : new String[]{"NONE", "DEFLATE", "LZW"}) {
            for (final int type : new int[]{BufferedImage.TYPE_BYTE_GRAY, BufferedImage.TYPE_INT_RGB, BufferedImage.TYPE_INT_ARGB}) {
                final BufferedImage image = sample(type);
                final BufferedImage read = ImageIO.read(new ByteArrayInputStream(write(image, compression)));
                for (int y = 0; y < 5; y++) {
                    for (int x = 0; x < 7; x++) {
                        // Expected values come from the source image's getRGB, so grey and RGB
                        // images are compared after setRGB has dropped alpha or reduced colour.
                        assertEquals(image.getRGB(x, y), read.getRGB(x, y), compression + " type " + type + " at " + x + "," + y);
                    }
                }
            }
        }
    }

    @Test
    void jpegCompressionKeepsTheColoursClose() throws Exception {
        final BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 16; x++) {
                // The left half is 0xC82828 and the right half is 0x1E3CDC.
                image.setRGB(x, y, x < 8 ? 0xC82828 : 0x1E3CDC);
            }
        }
        final BufferedImage read = ImageIO.read(new ByteArrayInputStream(write(image, "JPEG")));
        // Columns 2 and 13 lie away from column 8 where the two colours meet, so each point sits
        // inside a flat area.
        for (final int[] p : new int[][]{{2, 8}, {13, 8}}) {
            final int want = image.getRGB(p[0], p[1]);
            final int got = read.getRGB(p[0], p[1]);
            for (int shift = 0; shift < 24; shift += 8) {
                assertTrue(Math.abs((got >> shift & 255) - (want >> shift & 255)) < 12, Integer.toHexString(got));
            }
        }
    }
}
