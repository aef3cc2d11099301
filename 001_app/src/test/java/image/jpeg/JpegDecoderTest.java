/*
 * Checks that JpegDecoder.write turns a 16x16 ARGB image of two filled halves into a JPEG. ImageIO
 * must read it back with three colour components, and sample points must lie within 11 of the fill
 * colours in each channel.
 */
package image.jpeg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

class JpegDecoderTest {

    @Test
    void jpegOfAnImageWithAlphaIsOpaqueRgbCloseToTheColours() throws Exception {
        final BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        final Graphics2D g = image.createGraphics();
        g.setColor(new Color(200, 40, 40));
        g.fillRect(0, 0, 8, 16);
        g.setColor(new Color(30, 60, 220));
        g.fillRect(8, 0, 8, 16);
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        new JpegDecoder().write(image, out);
        final BufferedImage read = ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
        // Three components mean the alpha channel was dropped from the ARGB source.
        assertEquals(3, read.getColorModel().getNumComponents());
        // Each triple is x, y and the expected colour. 0xC82828 is (200, 40, 40) and 0x1E3CDC is
        // (30, 60, 220).
        for (final int[] p : new int[][]{{2, 8, 0xC82828}, {13, 8, 0x1E3CDC}}) {
            final int c = read.getRGB(p[0], p[1]);
            for (int shift = 0; shift < 24; shift += 8) {
                assertTrue(Math.abs((c >> shift & 255) - (p[2] >> shift & 255)) < 12, Integer.toHexString(c));
            }
        }
    }
}
