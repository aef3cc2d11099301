/*
 * Reads widget and markup annotations from one-page files built by TestPdf, where objects start at
 * 4 because 1 to 3 are the catalog, pages and page. The first test checks flags, the normalised
 * rectangle, the on state, the appearance lookup and values inherited through /Parent once
 * FieldProcessor has run. The second draws a highlight through WidgetRenderer into a
 * RenderContext, paints it onto an image and samples pixels.
 */
package org.jpedal.document.objects;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;

import org.jpedal.clip.RenderContext;
import org.jpedal.codec.FontSource;
import org.jpedal.color.TestPdf;
import org.jpedal.document.forms.render.WidgetRenderer;
import org.jpedal.pdf.objects.PdfObject;
import org.junit.jupiter.api.Test;

class AnnotationObjectTest {

    private static byte[] bytes(final String text) {
        return text.getBytes(StandardCharsets.ISO_8859_1);
    }

    /**
     * Reads the object in place and returns it with its own type, so a new annotation object and
     * its read fit in one expression.
     */
    private static <T extends PdfObject> T read(final FontSource source, final T object) {
        source.readObject(object);
        return object;
    }

    @Test
    void flagsStatesAndInheritedFieldValues() {
        final FontSource source = new FontSource();
        new TestPdf("<< >>")
                // 4: a hidden check box in its on state; 5 and 6 its two appearances
                .object("<< /Type /Annot /Subtype /Widget /Rect [50 30 10 10] /F 34 /AS /Yes /Parent 7 0 R "
                        + "/AP << /N << /Off 6 0 R /Yes 5 0 R >> >> >>")
                .stream("/Subtype /Form /BBox [0 0 40 20]", bytes("0 g 0 0 40 20 re f"))
                .stream("/Subtype /Form /BBox [0 0 40 20]", bytes("1 g 0 0 40 20 re f"))
                // 7 and 8: the field and its parent, which holds the field type and flags
                .object("<< /T (box) /Parent 8 0 R /V /Yes >>")
                .object("<< /FT /Btn /Ff 65536 /V /Off >>")
                .resources(source);

        // /F 34 is 2 + 32, the Hidden and NoView bits, which the flag array shows zero-based at
        // indices 1 and 5; Invisible (0) and Print (2) stay unset.
        final FormField field = read(source, new FormField("4 0 R"));
        final boolean[] flags = field.getFlagArray();
        assertTrue(flags[1], "Hidden");
        assertTrue(flags[5], "NoView");
        assertFalse(flags[0] || flags[2]);
        // /Rect gives its corners in reverse order, 50 30 then 10 10, and comes back normalised to
        // x 10, y 10, width 40, height 20.
        assertEquals(new java.awt.Rectangle(10, 10, 40, 20), field.getBoundingRectangle());

        assertEquals("Yes", field.getOnState());
        // Index 1 holds the on state's stream, object 5 with its black fill, and index 2 holds the
        // Off stream, object 6 with its white fill.
        final Object[] appearances = AppearanceHelper.getAppearances(field, source.getObjectReader());
        assertEquals("0 g 0 0 40 20 re f", new String(((PdfObject) appearances[1]).getDecodedStream(), StandardCharsets.ISO_8859_1));
        assertEquals("1 g 0 0 40 20 re f", new String(((PdfObject) appearances[2]).getDecodedStream(), StandardCharsets.ISO_8859_1));

        // the nearest parent's /V wins; /FT and /Ff come from the top (/Ff bit 17 is the push button)
        new FieldProcessor().process(field, source);
        assertTrue(field.isDecoded());
        assertEquals(1197118, field.getConstant(5668));
        assertEquals("Yes", field.getName(38));
        // /Ff 65536 is 1 << 16, so the field flag array is indexed by the one-based bit number.
        assertTrue(field.getFieldFlags()[17]);
        assertTrue(AppearanceHelper.isSimplePath(field));
    }

    @Test
    void highlightIsFilledSeeThroughOverItsQuadPoints() {
        final FontSource source = new FontSource();
        new TestPdf("<< >>")
                .object("<< /Type /Annot /Subtype /Highlight /Rect [10 10 60 30] /C [1 1 0] "
                        + "/QuadPoints [10 30 60 30 10 10 60 10] >>")
                .resources(source);
        final AnnotationObject highlight = read(source, new AnnotationObject("4 0 R"));

        final RenderContext rc = new RenderContext(1, true, 4, null);
        rc.setColorAt(100, 100, Color.WHITE);
        // The highlight has no /AP, so its shape comes from /QuadPoints, which here cover the same
        // 10..60 by 10..30 as /Rect, filled in the /C colour.
        WidgetRenderer.drawWidget(highlight, rc, 1, null);

        final BufferedImage image = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
        final Graphics2D g2 = image.createGraphics();
        rc.setGraphics(g2);
        rc.paint(null, null);
        g2.dispose();

        // page (35, 20) is device row 80: white under half-transparent yellow keeps red and green, halves blue
        final Color inside = new Color(image.getRGB(35, 80));
        // Half of 255 is 127.5, so blue may round to 127 or 128, hence the tolerance of 2.
        assertEquals(255, inside.getRed(), 1);
        assertEquals(255, inside.getGreen(), 1);
        assertEquals(128, inside.getBlue(), 2);
        // Page x 80 lies beyond the quad's right edge at 60, so that pixel stays white.
        assertEquals(0xffffff, image.getRGB(80, 80) & 0xffffff);
    }
}
