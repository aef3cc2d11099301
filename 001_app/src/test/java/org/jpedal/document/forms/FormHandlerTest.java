package org.jpedal.document.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;

import org.jpedal.codec.FontSource;
import org.jpedal.color.TestPdf;
import org.jpedal.parser.DecodedPage;
import org.junit.jupiter.api.Test;

/** A page's annotations drawn into the page through their appearance streams, checked by pixels. */
class FormHandlerTest {

    private static final int RED = 0xffff0000, GREEN = 0xff00ff00, BLUE = 0xff0000ff, WHITE = 0xffffffff;

    private static final int ANNOTS = 1044338049, ACRO_FORM = 661816444;

    private static byte[] bytes(final String text) {
        return text.getBytes(StandardCharsets.ISO_8859_1);
    }

    @Test
    void annotationsAreDrawnAtTheirRectsHiddenOnesAreNotTheStateIsPickedAndAMissingOneIsMade() {
        // TestPdf() writes no objects, so object() and stream() number from 1. This gives 4 as the
        // content, 5 to 7 and 11 as the annotations, and 8 to 10 as their forms.
        final FontSource source = new TestPdf()
                .object("<< /Type /Catalog /Pages 2 0 R >>")
                .object("<< /Type /Pages /Kids [3 0 R] /Count 1 /MediaBox [0 0 50 50] >>")
                .object("<< /Type /Page /Parent 2 0 R /Contents 4 0 R /Resources << >> /Annots [5 0 R 6 0 R 7 0 R 11 0 R] >>")
                .stream("", new byte[0])
                // a square whose appearance, a box of 10, fills its /Rect of 20 in red
                .object("<< /Type /Annot /Subtype /Square /Rect [10 10 30 30] /AP << /N 8 0 R >> >>")
                // hidden (/F 2): not drawn
                .object("<< /Type /Annot /Subtype /Square /F 2 /Rect [35 35 45 45] /AP << /N 8 0 R >> >>")
                // a check box in its on state: green, not the black of Off
                .object("<< /Type /Annot /Subtype /Widget /FT /Btn /Rect [35 5 45 15] /AS /On /AP << /N << /Off 10 0 R /On 9 0 R >> >> >>")
                .stream("/Subtype /Form /BBox [0 0 10 10]", bytes("1 0 0 rg 0 0 10 10 re f"))
                .stream("/Subtype /Form /BBox [0 0 10 10] /Matrix [1 0 0 1 0 0]", bytes("0 1 0 rg 0 0 10 10 re f"))
                .stream("/Subtype /Form /BBox [0 0 10 10]", bytes("0 g 0 0 10 10 re f"))
                // no normal appearance: one is made from the background colour of /MK
                .object("<< /Type /Annot /Subtype /Widget /Rect [5 35 15 45] /AP << >> /MK << /BG [0 0 1] >> >>").open();

        final DecodedPage page = new DecodedPage(source, 50, 50);

        // as the page driver does after the content: the page's /Annots, then the forms built into the decoder
        final FormHandler forms = new FormHandler();
        // The cache is set up before any page stream is added.
        forms.initCache();
        forms.addPageStream(1, 0, source.getPageData(), 1, source, page.page.getKeyArray(ANNOTS));
        // Forms are built into the page's decoder, so paint draws them over the content.
        forms.buildPageForms(1, page.decoder);

        final BufferedImage image = page.paint();

        // page point (x, y) is pixel (x, 49 - y)
        assertEquals(RED, image.getRGB(11, 49 - 11));
        // The box of 10 is scaled to the /Rect of 20, so even the far corner at (29, 29) is red.
        assertEquals(RED, image.getRGB(29, 49 - 29));
        // Point (32, 20) lies just right of the /Rect and stays white.
        assertEquals(WHITE, image.getRGB(32, 49 - 20));
        // Point (40, 40) is inside the hidden annotation's /Rect, yet stays white.
        assertEquals(WHITE, image.getRGB(40, 49 - 40));
        // /AS /On picks form 9, which is green; form 10 would have been black.
        assertEquals(GREEN, image.getRGB(40, 49 - 10));
        // The appearance made from /MK /BG [0 0 1] fills its /Rect with blue.
        assertEquals(BLUE, image.getRGB(10, 49 - 40));
    }

    @Test
    void anXfaPageWhoseAnnotationIsListedTwiceStillHasItDrawn() {
        // Objects: 1 the catalog with its /XFA, 5 the annotation listed twice, 6 the template and
        // 7 the red form.
        final FontSource source = new TestPdf()
                .object("<< /Type /Catalog /Pages 2 0 R /AcroForm << /XFA [(template) 6 0 R] >> >>")
                .object("<< /Type /Pages /Kids [3 0 R] /Count 1 /MediaBox [0 0 50 50] >>")
                .object("<< /Type /Page /Parent 2 0 R /Contents 4 0 R /Resources << >> /Annots [5 0 R 5 0 R] >>")
                .stream("", new byte[0])
                .object("<< /Type /Annot /Subtype /Square /Rect [10 10 30 30] /AP << /N 7 0 R >> >>")
                .stream("", bytes("<template/>"))
                .stream("/Subtype /Form /BBox [0 0 10 10]", bytes("1 0 0 rg 0 0 10 10 re f")).open();

        final DecodedPage page = new DecodedPage(source, 50, 50);

        // the second listing of 5 0 R is skipped and leaves an empty slot among the page's widgets
        final FormHandler forms = new FormHandler();
        forms.initCache();
        // Here the fields are set up from /AcroForm before the page's annotations are added.
        forms.initializeFields(1, 1, 0, source.getPageData(), source, source.getObjectReader().getRoot().getDictionary(ACRO_FORM));
        forms.addPageStream(1, 0, source.getPageData(), 1, source, page.page.getKeyArray(ANNOTS));
        forms.buildPageForms(1, page.decoder);

        // Point (20, 20), the centre of the /Rect, must be red despite the repeated listing.
        assertEquals(RED, page.paint().getRGB(20, 49 - 20));
    }
}
