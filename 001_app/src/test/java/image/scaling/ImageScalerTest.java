/*
 * Scales a two-colour 40 by 20 image to smaller, larger and tiny sizes with ImageScaler.scale. It
 * checks the output size, and that the first and last pixels of the middle row keep their flat
 * colours within 2 per channel, so filtering around the central colour boundary does not spread to
 * the image edges.
 */
package image.scaling;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

class ImageScalerTest {

    /**
     * Columns with x < w / 2 are blue 0x2040C0 and the rest yellow 0xF0E010; for width 40 the
     * boundary falls between x 19 and x 20.
     */
    private static BufferedImage halves(final int w, final int h) {
        final BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                image.setRGB(x, y, x < w / 2 ? 0x2040C0 : 0xF0E010);
            }
        }
        return image;
    }

    private static void assertClose(final int want, final int got) {
        // Shifts 0, 8 and 16 compare blue, green and red in turn, ignoring alpha; the failure
        // message shows the pixel that was found.
        for (int shift = 0; shift < 24; shift += 8) {
            assertTrue(Math.abs((want >> shift & 255) - (got >> shift & 255)) <= 2, Integer.toHexString(got));
        }
    }

    @Test
    void scalingKeepsFlatColoursAwayFromTheEdge() {
        // down and up with the Lanczos filter, and a side under 4 pixels through the bicubic path
        for (final int[] size : new int[][]{{20, 10}, {80, 40}, {3, 2}}) {
            final BufferedImage scaled = ImageScaler.scale(halves(40, 20), size[0], size[1]);
            assertEquals(size[0], scaled.getWidth());
            assertEquals(size[1], scaled.getHeight());
            // The middle row and outer columns: for the 3 by 2 size this is row 1, columns 0 and
            // 2.
            assertClose(0x2040C0, scaled.getRGB(0, size[1] / 2));
            assertClose(0xF0E010, scaled.getRGB(size[0] - 1, size[1] / 2));
        }
    }
}
