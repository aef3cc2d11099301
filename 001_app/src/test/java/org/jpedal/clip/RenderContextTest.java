/*
 * Records fills, dashed strokes, a clipped image, a glyph at half alpha, a page rotation with a
 * crop box, and blend modes into a RenderContext, then paints it onto a 100 by 100 ARGB image and
 * checks single pixels. page() gives a context whose painted output reads white wherever nothing
 * is drawn. Each item is recorded with the graphics state current when it is added, so clip and
 * alpha changes must come before the item they affect. Page y runs upwards, so device row = 100 -
 * page y.
 */
package org.jpedal.clip;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import org.jpedal.model.PathData;
import org.jpedal.model.PathDataImpl;
import org.jpedal.model.objects.PdfTypes;
import org.jpedal.objects.TextMatrix;
import org.junit.jupiter.api.Test;

class RenderContextTest {

    /**
     * getRGB returns full ARGB values, so each expected colour carries alpha 0xff.
     */
    private static final int RED = 0xffff0000, BLUE = 0xff0000ff, WHITE = 0xffffffff;

    /** re, then f/S as the path helpers do: shape made through the matrix, render mode set, applyPath */
    private static void drawRect(final RenderContext rc, final TextMatrix gs, final float x, final float y,
                                 final float w, final float h, final int mode, final int op) {
        // In these tests render mode 2 goes with the fill operator 'f' and mode 1 with the stroke
        // operator 'S'.
        final PathData path = new PathDataImpl();
        path.rect(x, y, w, h);
        path.getPath(gs.ctm, gs.getLineWidth(), op);
        gs.setRenderMode(mode);
        rc.applyPath(path, gs, op);
    }

    private static BufferedImage paint(final RenderContext rc, final int w, final int h) {
        final BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        final Graphics2D g2 = image.createGraphics();
        // setGraphics must come before paint, which draws the recorded items onto g2; g2 is
        // disposed before the image is read.
        rc.setGraphics(g2);
        rc.paint(null, null);
        g2.dispose();
        return image;
    }

    private static RenderContext page() {
        final RenderContext rc = new RenderContext(1, true, 20, null);
        rc.setColorAt(100, 100, Color.WHITE);
        return rc;
    }

    @Test
    void fillsStrokesDashesClipsImagesGlyphsAndAlpha() {
        final RenderContext rc = page();
        final TextMatrix gs = new TextMatrix();

        // red filled square, y up: page (10..40, 60..90) is device rows 10..40
        gs.fillColor.setRGB(0xff0000);
        // Page rows 60..90 become device rows 10..40, so device (25,25) lies inside the square and
        // (50,5) above it.
        drawRect(rc, gs, 10, 60, 30, 30, 2, 'f');

        // blue dashed line along y=50, width 4, dash 10 on 10 off
        gs.strokeColor.setRGB(0x0000ff);
        gs.setLineWidth(4);
        gs.setDashArray(new float[]{10, 10});
        final PathData line = new PathDataImpl();
        line.moveTo(0, 50);
        line.lineTo(100, 50);
        // Dashes of 10 on and 10 off from x 0 put device x 5 in a dash and x 15 in a gap; width 4
        // spans rows 48..52, so row 44 stays white.
        line.getPath(gs.ctm, 4, 'S');
        gs.setRenderMode(1);
        rc.applyPath(line, gs, 'S');

        // an image at the matrix [40 0 0 40 50 0], clipped to x < 70
        gs.updateClip(new Area(new Rectangle(0, 0, 70, 100)));
        // The new clip (x < 70) reaches the context before the image is added, so it applies to
        // the image.
        rc.updateGraphicsState(gs, null, false);
        final BufferedImage image = new BufferedImage(2, 2, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, BLUE);
        image.setRGB(1, 0, RED);
        image.setRGB(0, 1, RED);
        image.setRGB(1, 1, BLUE);
        final TextMatrix imageState = new TextMatrix(gs);
        // This matrix maps the unit square to page x 50..90, y 0..40, which is device rows
        // 60..100. The image's first row lands at the top, so (55,65) is blue, (55,85) is red, and
        // x 75 lies beyond the clip.
        imageState.ctm = new float[][]{{40, 0, 0}, {0, 40, 0}, {50, 0, 1}};
        rc.addImage(1, image, imageState, false, "Im1", -1);

        // no clip, half alpha, black glyph: box (0,-10)-(10,0) in glyph space at size 2, origin (50, 60)
        gs.setClip(null);
        rc.updateGraphicsState(gs, null, false);
        // Black at alpha 0.5 over the white page is expected to give a grey of 128, within 2.
        rc.setAlpha(2, 0.5f, 0);
        gs.fillColor.setRGB(0);
        rc.setRenderMode(2);
        // The box is 10 glyph units wide at size 2 from x 50, so it covers device x 50..70:
        // (60,30) is inside it and x 75 is not.
        rc.drawMatrixPath(new float[][]{{2, 0, 0}, {0, 2, 0}, {50, 60, 1}}, 1, null,
                new Area(new Rectangle2D.Float(0, -10, 10, 10)), 1, gs, null);

        final BufferedImage out = paint(rc, 100, 100);
        assertEquals(RED, out.getRGB(25, 25));
        assertEquals(WHITE, out.getRGB(50, 5));
        assertEquals(BLUE, out.getRGB(5, 50), "dash on");
        assertEquals(WHITE, out.getRGB(15, 50), "dash off");
        assertEquals(WHITE, out.getRGB(5, 44), "width 4");
        assertEquals(BLUE, out.getRGB(55, 65), "image top left");
        assertEquals(RED, out.getRGB(55, 85), "image bottom left");
        assertEquals(WHITE, out.getRGB(75, 65), "image clipped");
        final int grey = out.getRGB(60, 30) & 0xff;
        assertEquals(128, grey, 2, "glyph at half alpha");
        assertEquals(WHITE, out.getRGB(75, 30), "glyph width");
    }

    @Test
    void pageTransformRotatesAndCropBoxClips() {
        final RenderContext rc = page();
        final TextMatrix gs = new TextMatrix();
        gs.fillColor.setRGB(0xff0000);
        drawRect(rc, gs, 0, 0, 100, 10, 2, 'f');
        // quarter turn: page (x, y) lands on device (y, x); only page x < 50 is visible
        final AffineTransform rotate = new AffineTransform(0, 1, 1, 0, 0, 0);
        // The crop box keeps page x < 50, which after the swap is device rows above 50. Below that
        // nothing is painted, not even the white page, so (5,60) reads 0.
        rc.setTransformClip(rotate, new Rectangle(0, 0, 50, 100));
        final BufferedImage out = paint(rc, 100, 100);
        assertEquals(RED, out.getRGB(5, 40));
        assertEquals(WHITE, out.getRGB(30, 40));
        assertEquals(0, out.getRGB(5, 60), "outside the crop box");
    }

    @Test
    void multiplyBlendsWithTheBackdropAndNormalPaintsOver() {
        final RenderContext rc = page();
        final TextMatrix gs = new TextMatrix();
        gs.fillColor.setRGB(0x6080a0);
        drawRect(rc, gs, 0, 0, 100, 100, 2, 'f');
        // red over the blue-gray: Multiply on the left half, then Normal on the right half
        gs.fillColor.setRGB(0xff0000);
        // Blend modes are chosen by the key id of their PDF name. Multiply of red (1,0,0) with
        // 0x6080a0 gives (0x60,0,0); Normal afterwards paints plain red.
        rc.setAlpha(2, 1, PdfTypes.keyId("Multiply"));
        drawRect(rc, gs, 0, 0, 50, 100, 2, 'f');
        rc.setAlpha(2, 1, PdfTypes.keyId("Normal"));
        drawRect(rc, gs, 50, 0, 50, 100, 2, 'f');
        final BufferedImage out = paint(rc, 100, 100);
        final int product = out.getRGB(25, 50);
        assertEquals(0x60, product >> 16 & 0xff, 1, "red x 0x60");
        assertEquals(0, product & 0xffff, "green and blue x 0");
        assertEquals(RED, out.getRGB(75, 50));
    }

    @Test
    void differenceOverTheWhitePageInvertsTheSource() {
        final RenderContext rc = page();
        final TextMatrix gs = new TextMatrix();
        gs.fillColor.setRGB(0xff0000);
        rc.setAlpha(2, 1, PdfTypes.keyId("Difference"));
        drawRect(rc, gs, 0, 0, 100, 100, 2, 'f');
        // |white - red| is cyan
        assertEquals(0xff00ffff, paint(rc, 100, 100).getRGB(50, 50));
    }
}
