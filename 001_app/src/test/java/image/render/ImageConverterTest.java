/*
 * Checks that ImageConverter.toArgb turns gray and three-byte BGR images into TYPE_INT_ARGB images
 * with full alpha and the same colours. It also checks that an image already in ARGB comes back as
 * the same object, and that a gray sub-image is read from its own origin rather than the parent's.
 */
package image.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

class ImageConverterTest {

    @Test
    void grayAndRgbImagesBecomeOpaqueArgbWithTheirColours() {
        final BufferedImage gray = new BufferedImage(3, 2, BufferedImage.TYPE_BYTE_GRAY);
        // setPixels fills row by row, so (2,0) holds 128 = 0x80 and (0,1) holds 200 = 0xC8, each
        // repeated into red, green and blue.
        gray.getRaster().setPixels(0, 0, 3, 2, new int[]{0, 60, 128, 200, 250, 255});
        final BufferedImage fromGray = ImageConverter.toArgb(gray);
        assertEquals(BufferedImage.TYPE_INT_ARGB, fromGray.getType());
        assertEquals(0xFF808080, fromGray.getRGB(2, 0));
        assertEquals(0xFFC8C8C8, fromGray.getRGB(0, 1));

        final BufferedImage rgb = new BufferedImage(2, 1, BufferedImage.TYPE_3BYTE_BGR);
        rgb.setRGB(1, 0, 0x336699);
        assertEquals(0xFF336699, ImageConverter.toArgb(rgb).getRGB(1, 0));

        final BufferedImage argb = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        assertSame(argb, ImageConverter.toArgb(argb));
    }

    @Test
    void graySubImageKeepsItsOwnPixels() {
        final BufferedImage gray = new BufferedImage(3, 2, BufferedImage.TYPE_BYTE_GRAY);
        gray.getRaster().setPixels(0, 0, 3, 2, new int[]{0, 60, 128, 200, 250, 255});
        // The sub-image starts at parent x 1, so its (0,0) is the parent's 60 = 0x3C and its (1,1)
        // the parent's 255; reading from the parent's origin would give 0 at (0,0).
        final BufferedImage fromGray = ImageConverter.toArgb(gray.getSubimage(1, 0, 2, 2));
        assertEquals(0xFF3C3C3C, fromGray.getRGB(0, 0));
        assertEquals(0xFFFFFFFF, fromGray.getRGB(1, 1));
    }
}
