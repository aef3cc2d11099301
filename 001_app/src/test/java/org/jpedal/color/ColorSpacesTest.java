/*
 * Builds colour space resources with TestPdf, where extra objects added with object or stream are
 * numbered from 4 0 R in order. Each entry is resolved through ColorSpaces.getColorSpaceInstance.
 * Single colours are checked with setColor and getColor, and samples with dataToRGBByteArray or
 * dataToImage. The tests cover device, CalRGB, CalGray, Lab, ICCBased with its fallbacks, Indexed
 * with a string or stream lookup, Separation and DeviceN through function tint transforms, and
 * Pattern. Converted colours are compared within 3 per channel.
 */
package org.jpedal.color;

import static org.jpedal.color.TestPdf.key;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.color.ColorSpace;
import java.awt.color.ICC_Profile;
import java.nio.charset.StandardCharsets;

import org.jpedal.codec.FontSource;
import org.jpedal.pdf.objects.PdfObject;
import org.junit.jupiter.api.Test;

class ColorSpacesTest {

    /**
     * JUnit creates a new test instance for each test, so each test gets its own FontSource.
     */
    private final FontSource source = new FontSource();

    /** the colour space /name of the page's /ColorSpace resources */
    private static PdfColorSpace space(final FontSource source, final PdfObject resources, final String name) {
        // The entry is read as an array, which accepts both a plain name such as /DeviceGray and a
        // reference to [/DeviceCMYK], as the G and K entries show.
        return ColorSpaces.getColorSpaceInstance(source, resources.getDictionary(key("ColorSpace")).getArray(key(name)));
    }

    private static int rgb(final PdfColorSpace cs, final float... values) {
        cs.setColor(values);
        // The helper sets the space's current colour, which the copy check below relies on.
        return cs.getColor().getRGB() & 0xFFFFFF;
    }

    private static void assertNear(final int expected, final int actual) {
        for (int shift = 0; shift <= 16; shift += 8) {
            assertEquals(expected >> shift & 255, actual >> shift & 255, 3, Integer.toHexString(actual));
        }
    }

    @Test
    void deviceAndCalibratedSpacesFromNamesArraysAndReferences() {
        final PdfObject res = new TestPdf("<< /ColorSpace << /G /DeviceGray /K 4 0 R /C [/CalRGB << /WhitePoint [0.9505 1 1.089] /Gamma [2.2 2.2 2.2] /Matrix [0.4124 0.2126 0.0193 0.3576 0.7152 0.1192 0.1805 0.0722 0.9505] >>]"
                + " /CG [/CalGray << /WhitePoint [0.9505 1 1.089] >>] /L [/Lab << /WhitePoint [0.9505 1 1.089] /Range [-128 127 -128 127] >>] /P [/Pattern /DeviceRGB] >> >>")
                .object("[/DeviceCMYK]").resources(source);

        // Gray 0.5 becomes 0x80 in each channel.
        assertEquals(0x808080, rgb(space(source, res, "G"), 0.5f));
        final PdfColorSpace cmyk = space(source, res, "K");
        assertEquals(4, cmyk.componentCount);
        // C 0, M 1, Y 1, K 0 is red; below, a sample of 255 in the cyan byte gives R 0, G 255, B
        // 255.
        assertEquals(0xFF0000, rgb(cmyk, 0, 1, 1, 0));
        assertArrayEquals(new byte[]{0, (byte) 255, (byte) 255}, cmyk.dataToRGBByteArray(new byte[]{(byte) 255, 0, 0, 0}, 1, 1));

        final PdfColorSpace cal = space(source, res, "C");
        // With an sRGB-like matrix and gamma 2.2, 1 1 1 comes close to white, and 0 0 0 gives
        // exact black.
        assertNear(0xFFFFFF, rgb(cal, 1, 1, 1));
        assertEquals(0, rgb(cal, 0, 0, 0));
        assertNear(0xFFFFFF, rgb(space(source, res, "CG"), 1));

        final PdfColorSpace lab = space(source, res, "L");
        // L 100 with a* and b* at 0 is white.
        assertNear(0xFFFFFF, rgb(lab, 100, 0, 0));
        // a* towards red, sRGB red is about L 53 a 80 b 67
        assertNear(0xFF0000, rgb(lab, 53.24f, 80.09f, 67.2f));
        // samples: L 0..255 to 0..100, a* and b* over /Range
        assertNear(0xFFFFFF, lab.dataToImage(new byte[]{(byte) 255, (byte) 128, (byte) 128}, 1, 1).getRGB(0, 0));

        // A Pattern space with DeviceRGB underneath resolves to a PatternColorSpace.
        assertTrue(space(source, res, "P") instanceof PatternColorSpace);
    }

    @Test
    void iccProfileAndItsFallbacksByAlternateAndByN() {
        final byte[] srgb = ICC_Profile.getInstance(ColorSpace.CS_sRGB).getData();
        final byte[] broken = "not a profile".getBytes(StandardCharsets.ISO_8859_1);
        // The streams become objects 4, 5 and 6: a valid sRGB profile for I, a broken profile with
        // /Alternate /DeviceGray for A, and a broken profile with /N 4 and no alternate for N.
        final PdfObject res = new TestPdf("<< /ColorSpace << /I [/ICCBased 4 0 R] /A [/ICCBased 5 0 R] /N [/ICCBased 6 0 R] >> >>")
                .stream("/N 3", srgb).stream("/N 1 /Alternate /DeviceGray", broken).stream("/N 4", broken).resources(source);

        final PdfColorSpace icc = space(source, res, "I");
        assertEquals(1247168582, icc.getId());
        assertNear(0xFF0000, rgb(icc, 1, 0, 0));
        // Two pixels of three bytes each, green then white, convert through the profile.
        final byte[] pixels = icc.dataToRGBByteArray(new byte[]{0, (byte) 255, 0, (byte) 255, (byte) 255, (byte) 255}, 2, 1);
        assertNear(0x00FF00, (pixels[0] & 255) << 16 | (pixels[1] & 255) << 8 | pixels[2] & 255);
        assertNear(0xFFFFFF, (pixels[3] & 255) << 16 | (pixels[4] & 255) << 8 | pixels[5] & 255);

        // The broken profiles fall back by /Alternate and by /N; each result is checked by the id
        // of the space returned.
        assertEquals(1568372915, space(source, res, "A").getId());
        assertEquals(1498837125, space(source, res, "N").getId());
    }

    @Test
    void indexedWithStringOrStreamLookup() {
        // S has hival 1 and a hex lookup of two RGB entries, red then green. T has an ICCBased
        // base and its lookup in object 5: blue, then yellow.
        final PdfObject res = new TestPdf("<< /ColorSpace << /S [/Indexed /DeviceRGB 1 <FF0000 00FF00>] /T [/Indexed [/ICCBased 4 0 R] 1 5 0 R] >> >>")
                .stream("/N 3", ICC_Profile.getInstance(ColorSpace.CS_sRGB).getData())
                .stream("", new byte[]{0, 0, (byte) 255, (byte) 255, (byte) 255, 0}).resources(source);

        final PdfColorSpace indexed = space(source, res, "S");
        assertEquals(0x00FF00, rgb(indexed, 1));
        // The indexes 0, 1, 0 give red, green, red.
        assertArrayEquals(new byte[]{(byte) 255, 0, 0, 0, (byte) 255, 0, (byte) 255, 0, 0}, indexed.dataToRGBByteArray(new byte[]{0, 1, 0}, 3, 1));
        final byte[] palette = indexed.convertIndexToRGB(indexed.getLookupTable());
        // 768 bytes is 256 entries of 3, even though only two entries are defined.
        assertEquals(768, palette.length);

        final PdfColorSpace fromStream = space(source, res, "T");
        assertNear(0x0000FF, rgb(fromStream, 0));
        assertNear(0xFFFF00, fromStream.dataToImage(new byte[]{1}, 1, 1).getRGB(0, 0));
    }

    @Test
    void separationAndDeviceNThroughTheirTintTransforms() {
        // The calculator leaves the two inputs on the stack and pushes two zeros, so (c, m)
        // becomes CMYK (c, m, 0, 0). DeviceN 1 1 is therefore blue, and samples 0 and 255 give
        // magenta.
        final byte[] calculator = "{ 0 0 }".getBytes(StandardCharsets.ISO_8859_1);
        final PdfObject res = new TestPdf("<< /ColorSpace << /S [/Separation /Spot /DeviceCMYK << /FunctionType 2 /Domain [0 1]"
                + " /C0 [0 0 0 0] /C1 [1 0 0 0] /N 1 >>] /D [/DeviceN [/Cyan /Magenta] /DeviceCMYK 4 0 R] >> >>")
                .stream("/FunctionType 4 /Domain [0 1 0 1] /Range [0 1 0 1 0 1 0 1]", calculator).resources(source);

        final PdfColorSpace separation = space(source, res, "S");
        assertEquals(-2073385820, separation.getId());
        // The type 2 function blends C0 to C1 by tint: tint 1 is CMYK (1,0,0,0), cyan, and tint 0
        // is white.
        assertEquals(0x00FFFF, rgb(separation, 1));
        assertEquals(0xFFFFFF, rgb(separation, 0));
        // a tint of 0x80 is half cyan
        final byte[] half = separation.dataToRGBByteArray(new byte[]{(byte) 128}, 1, 1);
        // A sample of 128 is a tint of about 0.5, which leaves red near 127.
        assertEquals(127, half[0] & 255, 1);

        // q keeps its own copy of the colour
        final PdfColorSpace saved = separation.copy();
        // Setting tint 0 on the copy leaves the original at tint 1, so the two hold separate
        // colours.
        rgb(separation, 1);
        assertEquals(0xFFFFFF, rgb(saved, 0));
        assertEquals(0x00FFFF, separation.getColor().getRGB() & 0xFFFFFF);

        final PdfColorSpace deviceN = space(source, res, "D");
        assertEquals(2, deviceN.componentCount);
        assertEquals(0x0000FF, rgb(deviceN, 1, 1));
        assertEquals(0xFF00FF, deviceN.dataToImage(new byte[]{0, (byte) 255}, 1, 1).getRGB(0, 0) & 0xFFFFFF);
    }
}
