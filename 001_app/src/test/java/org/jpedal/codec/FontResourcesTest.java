/*
 * Stores images in a FontResources cache under reference-style keys. isCached is asked with the
 * key plus ".jpl", and storing null makes a key known but holding no image. Images stored with the
 * true flag come back with the same size and ARGB values, including partial alpha and a colour
 * model that matches no predefined image type. clear forgets the stored key.
 */
package org.jpedal.codec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;

import org.junit.jupiter.api.Test;

class FontResourcesTest {

    /** a mask seen once is known by its file name but holds no image until it is stored with one */
    @Test
    void keyStoredWithoutImageIsKnownButEmpty() {
        final FontResources cache = new FontResources();
        assertFalse(cache.isCached("Mask_4 0 R.jpl"));
        // The null image records the key without any image.
        cache.storeImage("Mask_4 0 R", null, false);
        assertTrue(cache.isCached("Mask_4 0 R.jpl"));
        assertNull(cache.getImage("Mask_4 0 R"));
    }

    @Test
    void imageSpilledToDiskComesBackAndClearDropsIt() {
        final BufferedImage image = new BufferedImage(3, 2, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, 0xff112233);
        // The alpha of 0x80 shows that partial transparency survives the round trip along with the
        // colour.
        image.setRGB(2, 1, 0x80445566);
        final FontResources cache = new FontResources();
        cache.storeImage("FM_7 0 R", image, true);
        final BufferedImage back = cache.getImage("FM_7 0 R");
        assertEquals(3, back.getWidth());
        assertEquals(0xff112233, back.getRGB(0, 0));
        assertEquals(0x80445566, back.getRGB(2, 1));
        cache.clear();
        assertFalse(cache.isCached("FM_7 0 R.jpl"));
    }

    @Test
    void customTypeImageSpilledToDiskComesBack() {
        // RGB bytes in R, G, B order match no predefined type, as many decoded images do
        final ComponentColorModel cm = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB),
                false, false, Transparency.OPAQUE, DataBuffer.TYPE_BYTE);
        final BufferedImage image = new BufferedImage(cm, cm.createCompatibleWritableRaster(2, 1), false, null);
        image.setRGB(1, 0, 0xff336699);
        final FontResources cache = new FontResources();
        cache.storeImage("Im_3 0 R", image, true);
        assertEquals(0xff336699, cache.getImage("Im_3 0 R").getRGB(1, 0));
    }
}
