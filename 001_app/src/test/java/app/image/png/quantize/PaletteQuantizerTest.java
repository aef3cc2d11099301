/*
 * Checks that PaletteQuantizer builds a full 256-entry RGB palette and that IndexMapper maps
 * pixels onto it. With five colours, each pixel must map to its exact RGB. With 4096 colours, each
 * channel must come within 48 of the original. Palette entries hold only RGB, so alpha is never
 * compared.
 */
package app.image.png.quantize;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PaletteQuantizerTest {

    /**
     * Indices come back as signed bytes, so the index is masked first: index -1 reads entry 255 at
     * byte offset 765.
     */
    private static int entry(final byte[] palette, final int index) {
        final int p = (index & 255) * 3;
        return (palette[p] & 255) << 16 | (palette[p + 1] & 255) << 8 | palette[p + 2] & 255;
    }

    @Test
    void anImageOfFewColoursMapsEachPixelToItsOwnColour() {
        // The five colours include a half-transparent blue, so the check below compares only the
        // low 24 bits.
        final int[] colours = {0xFFFF0000, 0xFF00FF00, 0x800000FF, 0xFF010101, 0xFFFFFFFF};
        final int[] pixels = new int[6 * 5];
        for (int i = 0; i < pixels.length; i++) {
            // 7 and 5 share no factor, so i * 7 % 5 cycles through all five colours every five
            // pixels.
            pixels[i] = colours[i * 7 % colours.length];
        }
        final byte[] palette = new PaletteQuantizer().quantize(pixels, 6, 5);
        // The palette is always 768 bytes (256 entries of 3) even when only five are used.
        assertEquals(768, palette.length);
        final byte[] indices = IndexMapper.mapToIndices(palette, pixels, 6, 5);
        for (int i = 0; i < pixels.length; i++) {
            assertEquals(pixels[i] & 0xFFFFFF, entry(palette, indices[i]));
        }
    }

    @Test
    void moreThan256ColoursMapToNearColours() {
        final int[] pixels = new int[64 * 64];
        for (int i = 0; i < pixels.length; i++) {
            // Red steps by 4 with the column, green steps by 4 with the row, and blue wraps every
            // 52 pixels. Together these make far more than 256 colours.
            pixels[i] = 0xFF000000 | (i & 63) << 18 | (i >> 6) << 10 | (i * 5 & 255);
        }
        final byte[] palette = new PaletteQuantizer().quantize(pixels, 64, 64);
        final byte[] indices = IndexMapper.mapToIndices(palette, pixels, 64, 64);
        for (int i = 0; i < pixels.length; i++) {
            final int want = pixels[i], got = entry(palette, indices[i]);
            for (int shift = 0; shift <= 16; shift += 8) {
                // shift takes 0, 8 and 16, comparing blue, green and red separately.
                assertTrue(Math.abs((want >> shift & 255) - (got >> shift & 255)) <= 48, "pixel " + i);
            }
        }
    }
}
