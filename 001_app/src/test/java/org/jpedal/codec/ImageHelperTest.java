package org.jpedal.codec;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

class ImageHelperTest {

    @Test
    void cmykSamplesBecomeRgbPixels() {
        // white, black from K, cyan, 50 % magenta under 50 % black; the last pixel is padded
        final byte[] cmyk = {0, 0, 0, 0, 0, 0, 0, (byte) 255, (byte) 255, 0, 0, 0, 0, (byte) 128, 0, (byte) 128};
        // Five pixels need 20 bytes but only 16 are given, so the fifth pixel has no samples and
        // comes out white.
        final BufferedImage image = ImageHelper.createImage(5, 1, cmyk);
        assertEquals(0xFFFFFF, image.getRGB(0, 0) & 0xFFFFFF);
        assertEquals(0x000000, image.getRGB(1, 0) & 0xFFFFFF);
        assertEquals(0x00FFFF, image.getRGB(2, 0) & 0xFFFFFF);
        // With M 128 and K 128, red and blue are 255 - 128 = 127 (0x7F), and green is 127 * 127 /
        // 255 = 63 (0x3F).
        assertEquals(0x7F3F7F, image.getRGB(3, 0) & 0xFFFFFF);
        assertEquals(0xFFFFFF, image.getRGB(4, 0) & 0xFFFFFF);
    }

    /**
     * decodeImageData gives three bytes per pixel. In the second call, the indices 5 and 0 are
     * looked up in the palette 10 20 30.
     */
    @Test
    void maskAndIndexedSamplesKeepTheirColoursAndPlaces() {
        // mask 128 over colour component 200 gives (255 - 200) * 128 / 255 = 27
        assertEquals(27, ImageHelper.decodeImageData(new byte[]{(byte) 200, 0, 0}, 1, 1, 8, new byte[]{(byte) 128}, true, false)[0]);
        // index 5 lies past the one-colour palette and leaves its pixel black, the next pixel keeps its place
        assertArrayEquals(new byte[]{0, 0, 0, 10, 20, 30},
                ImageHelper.decodeImageData(new byte[]{10, 20, 30}, 2, 1, 8, new byte[]{5, 0}, false, false));
    }
}
