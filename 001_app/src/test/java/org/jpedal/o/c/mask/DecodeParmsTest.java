package org.jpedal.o.c.mask;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;

import org.jpedal.color.DeviceGrayColorSpace;
import org.jpedal.conversion.ColorConverter;
import org.junit.jupiter.api.Test;

class DecodeParmsTest {

    /**
     * One row, one pixel per argument, left to right.
     */
    private static BufferedImage image(final int... argb) {
        final BufferedImage image = new BufferedImage(argb.length, 1, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, argb.length, 1, argb, 0, argb.length);
        return image;
    }

    @Test
    void softMaskByLuminosityOverItsBackdropOrByAlpha() {
        final BufferedImage red = image(0xffff0000, 0xffff0000, 0xffff0000);
        // white, black and nothing drawn: nothing shows the backdrop (black, or white from /BC)
        final BufferedImage mask = image(0xffffffff, 0xff000000, 0);
        // Without a backdrop, the mask's luminosity becomes alpha: white gives 255, while black
        // and the undrawn pixel give 0.
        BufferedImage result = DecodeParms.combineLuminosity(red, mask, null, false, 0);
        assertEquals(0xffff0000, result.getRGB(0, 0));
        assertEquals(0, result.getRGB(1, 0) >>> 24);
        assertEquals(0, result.getRGB(2, 0) >>> 24);
        // Flag true with a white backdrop makes the undrawn pixel white, hence opaque.
        result = DecodeParms.combineLuminosity(red, mask, null, true, 0xffffff);
        assertEquals(255, result.getRGB(2, 0) >>> 24);
        // a transfer table that inverts
        final int[] invert = new int[256];
        for (int i = 0; i < 256; i++) {
            invert[i] = 255 - i;
        }
        // The inverting table swaps them: white now hides and black shows.
        result = DecodeParms.combineLuminosity(red, mask, invert, false, 0);
        assertEquals(0, result.getRGB(0, 0) >>> 24);
        assertEquals(0xffff0000, result.getRGB(1, 0));

        // alpha mask, half the size of the image: each mask pixel covers two image pixels
        final BufferedImage wide = image(0xff00ff00, 0xff00ff00, 0xff00ff00, 0xff00ff00);
        // Only the mask's alpha is used. 0x80 reaches pixels 0 and 1 and 0xff reaches pixels 2 and
        // 3; the colour 0x123456 is ignored.
        result = DecodeParms.combineAlpha(wide, image(0x80123456, 0xff000000), null);
        assertEquals(0x8000ff00, result.getRGB(1, 0));
        assertEquals(0xff00ff00, result.getRGB(2, 0));
        // through a transfer function: gray values pass unchanged
        result = DecodeParms.combineAlpha(wide, image(0x40000000, 0), new ColorConverter(new DeviceGrayColorSpace()));
        // Mask alpha 0x40 comes through within 1. The fully clear mask pixel gives 0 for pixels 2
        // and 3.
        assertEquals(0x40, result.getRGB(0, 0) >>> 24, 1);
        assertEquals(0, result.getRGB(3, 0) >>> 24);
    }
}
