/*
 * Renders shading patterns along the path a content stream's fill colour takes: resources are
 * read, the fill space is set to Pattern, /P0 is chosen, and the resulting paint fills a 100 by
 * 100 image with y pointing up. The tests sample pixels and compare them with values the shading
 * dictionaries imply, covering radial blends, /Extend, /Background, /BBox and a one-triangle mesh.
 */
package pdfengine.core.graphics.shading.paint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

import org.jpedal.codec.FontSource;
import org.jpedal.color.TestPdf;
import org.jpedal.objects.TextMatrix;
import org.jpedal.parser.StreamViewer;
import org.jpedal.parser.operators.ObjectOperators;
import org.junit.jupiter.api.Test;

class ShadingPatternPaintTest {

    private final FontSource source = new FontSource();

    /** the shading pattern /P0 of the resources, as the fill colour the interpreter selects, painted over a 100x100 image, y up */
    private BufferedImage paint(final TestPdf pdf) {
        final StreamViewer resources = new StreamViewer();
        resources.readResources(pdf.resources(source), true, source.getObjectReader());
        final TextMatrix gs = new TextMatrix();
        ObjectOperators.setColorSpace(true, "Pattern", gs, resources, source);
        gs.fillColor.setColor(new String[]{"P0"});
        final ShadingPatternPaint paint = (ShadingPatternPaint) gs.fillColor.getColor();
        assertTrue(paint.isActive());
        final BufferedImage image = new BufferedImage(100, 100, BufferedImage.TYPE_INT_ARGB);
        final Graphics2D g2 = image.createGraphics();
        // Maps user y to device row 100 - y, so positions can be given as in PDF space.
        g2.transform(new AffineTransform(1, 0, 0, -1, 0, 100));
        g2.setPaint(paint);
        g2.fillRect(0, 0, 100, 100);
        g2.dispose();
        return image;
    }

    private static int gray(final BufferedImage image, final int x, final int yUp) {
        // Row 99 - yUp covers user y from yUp to yUp + 1; the low byte is the blue channel, which
        // equals the level for a gray pixel.
        return image.getRGB(x, 99 - yUp) & 255;
    }

    @Test
    void radialShadingBetweenTwoCirclesThroughThePatternMatrix() {
        // white at the centre circle of radius 0 to black at radius 20, drawn twice as large
        final BufferedImage image = paint(new TestPdf("<< /Pattern << /P0 << /PatternType 2 /Matrix [2 0 0 2 0 0] /Shading"
                + " << /ShadingType 3 /ColorSpace /DeviceGray /Coords [25 25 0 25 25 20]"
                + " /Function << /FunctionType 2 /Domain [0 1] /C0 [1] /C1 [0] /N 1 >> >> >> >> >>"));

        // The matrix doubles the shading, putting its centre at (50,50) and its outer radius at
        // 40; here t is 0, so the colour is C0, white.
        assertEquals(255, gray(image, 50, 50), 6);
        // Twenty pixels from the centre is 10 units in shading space, so t = 10 / 20 = 0.5 and the
        // gray is half of 255.
        assertEquals(127, gray(image, 70, 50), 4);
        assertEquals(127, gray(image, 50, 30), 4);
        // (95,5) is about 64 pixels from the centre, beyond radius 40.
        assertEquals(0, image.getRGB(95, 5) >>> 24, "transparent beyond the outer circle without /Extend");

        final BufferedImage background = paint(new TestPdf("<< /Pattern << /P0 << /PatternType 2 /Shading"
                + " << /ShadingType 3 /ColorSpace /DeviceGray /Coords [25 25 0 25 25 20] /Background [0.25]"
                + " /BBox [0 0 45 50] /Function << /FunctionType 2 /Domain [0 1] /C0 [1] /C1 [0] /N 1 >> >> >> >> >>"));
        // Point (5,5) lies about 28 units from (25,25), outside the radius 20 circle yet inside
        // /BBox, so it gets 0.25 * 255, about 64.
        assertEquals(64, gray(background, 5, 5), 2, "/Background is a gray level, not a parameter of the function");
        assertEquals(0, background.getRGB(95, 5) >>> 24, "the shading is clipped to its /BBox");
    }

    @Test
    void extendedRadialAndFreeFormTriangleMesh() {
        final BufferedImage radial = paint(new TestPdf("<< /Pattern << /P0 << /PatternType 2 /Shading << /ShadingType 3 /ColorSpace /DeviceGray"
                + " /Coords [50 50 10 50 50 30] /Extend [true true] /Function << /FunctionType 2 /Domain [0 1] /C0 [0] /C1 [1] /N 1 >> >> >> >> >>"));
        // Two units from the centre lies inside the start circle of radius 10, which /Extend fills
        // with the t = 0 colour, black.
        assertEquals(0, gray(radial, 52, 50), 3);
        // About 64 units out, past radius 30, the end extension gives C1, white.
        assertEquals(255, gray(radial, 95, 95), 3);

        // one triangle, 8-bit coordinates over 0..100 and RGB corners red, green and blue
        final byte[] mesh = {0, 0, 0, (byte) 255, 0, 0, 0, (byte) 255, 0, 0, (byte) 255, 0, 0, 0, (byte) 255, 0, 0, 0, (byte) 255};
        final TestPdf pdf = new TestPdf("<< /Pattern << /P0 << /PatternType 2 /Shading 4 0 R >> >> >>").stream("/ShadingType 4 /ColorSpace /DeviceRGB"
                + " /BitsPerCoordinate 8 /BitsPerComponent 8 /BitsPerFlag 8 /Decode [0 100 0 100 0 1 0 1 0 1]", mesh);
        final BufferedImage triangle = paint(pdf);
        // Pixel (1, 98) is user point (1, 1), where red must be high and blue low.
        final int nearRed = triangle.getRGB(1, 98);
        assertTrue((nearRed >> 16 & 255) > 240 && (nearRed & 255) < 20, Integer.toHexString(nearRed));
        final int inside = triangle.getRGB(30, 99 - 30);
        assertEquals(255, inside >>> 24);
        assertEquals(255 * 40 / 100, inside >> 16 & 255, 4);
        assertEquals(0, triangle.getRGB(90, 99 - 90) >>> 24, "outside the triangle");
    }
}
