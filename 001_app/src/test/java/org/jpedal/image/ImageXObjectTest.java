/*
 * Checks that painting a shading resource by name, as the sh operator does, fills only the current
 * clip with an axial red-to-blue gradient. The shading and its function come from a small test
 * document whose resources are loaded into a StreamViewer. drawXObject records the fill into a
 * RenderContext, and paint then replays it onto an image so single pixels can be read.
 */
package org.jpedal.image;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import org.jpedal.clip.RenderContext;
import org.jpedal.codec.FontSource;
import org.jpedal.color.TestPdf;
import org.jpedal.objects.TextMatrix;
import org.jpedal.parser.RenderState;
import org.jpedal.parser.StreamViewer;
import org.jpedal.pdf.objects.PdfObject;
import org.junit.jupiter.api.Test;

class ImageXObjectTest {

    @Test
    void shOperatorFillsTheClipWithAnAxialShading() {
        final FontSource source = new FontSource();
        // red to blue from x 10 to x 90 in user space, which cm scales by 2 onto a 200 point page
        final PdfObject resources = new TestPdf("<< /Shading << /Sh0 << /ShadingType 2 /ColorSpace /DeviceRGB"
                + " /Coords [10 0 90 0] /Extend [true false] /Function 4 0 R >> >> >>")
                .object("<< /FunctionType 2 /Domain [0 1] /C0 [1 0 0] /C1 [0 0 1] /N 1 >>").resources(source);
        final StreamViewer viewer = new StreamViewer();
        viewer.readResources(resources, true, source.getObjectReader());

        final TextMatrix gs = new TextMatrix();
        // The matrix keeps translation in its third row; scaling by 2 maps the shading's x 10 to
        // 90 onto page x 20 to 180, so the axis midpoint x 50 lands on page x 100.
        gs.ctm = new float[][]{{2, 0, 0}, {0, 2, 0}, {0, 0, 1}};
        // The clip spans the whole page width but only page y 0 to 20, the band where the shading
        // should appear.
        gs.setClip(new Area(new Rectangle2D.Float(0, 0, 200, 20)));
        final RenderContext renderer = new RenderContext(1, true, 10, null);
        // A white backdrop of the page size, so any pixel the shading leaves alone reads as
        // 0xFFFFFF.
        renderer.setColorAt(200, 100, Color.WHITE);
        ImageXObject.drawXObject(new RenderState(), "Sh0", viewer, gs, source, renderer);

        final BufferedImage page = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
        final Graphics2D g2 = page.createGraphics();
        renderer.setGraphics(g2);
        renderer.paint(null, null);
        g2.dispose();

        // page y 0..20 are the bottom rows of the image
        assertEquals(0xFF0000, page.getRGB(5, 90) & 0xFFFFFF, "extended before the start");
        final int middle = page.getRGB(100, 90);
        // At page x 100 the shading is halfway along its axis, so red and blue each come out near
        // 127, within 3.
        assertEquals(127, middle >> 16 & 255, 3);
        assertEquals(127, middle & 255, 3);
        // Page x 179 is just before the axis end at 180, so blue is close to full.
        assertEquals(255, page.getRGB(179, 90) & 255, 3);
        assertEquals(0xFFFFFF, page.getRGB(190, 90) & 0xFFFFFF, "not extended after the end");
        // Page y 50 lies above the clip band, so the shading does not reach it even inside the
        // axis.
        assertEquals(0xFFFFFF, page.getRGB(100, 50) & 0xFFFFFF, "outside the clip");
    }
}
