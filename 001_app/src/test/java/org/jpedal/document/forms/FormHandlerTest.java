package org.jpedal.document.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.jpedal.codec.FontSource;
import org.jpedal.parser.DecodedPage;
import org.junit.jupiter.api.Test;

/** A page's annotations drawn into the page through their appearance streams, checked by pixels. */
class FormHandlerTest {

    private static final int RED = 0xffff0000, GREEN = 0xff00ff00, BLUE = 0xff0000ff, WHITE = 0xffffffff;

    private static final int ANNOTS = 1044338049;

    /** objects from 1, each a dictionary or "stream:" followed by dictionary entries, "|" and the data */
    private static byte[] pdf(final String... objects) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        out.writeBytes("%PDF-1.7\n".getBytes(StandardCharsets.ISO_8859_1));
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", out.size()));
            String body = objects[i];
            if (body.startsWith("stream:")) {
                final String[] parts = body.substring(7).split("\\|", -1);
                body = "<< " + parts[0] + " /Length " + parts[1].length() + " >>\nstream\n" + parts[1] + "\nendstream";
            }
            out.writeBytes(((i + 1) + " 0 obj\n" + body + "\nendobj\n").getBytes(StandardCharsets.ISO_8859_1));
        }
        final int start = out.size();
        out.writeBytes((xref + "trailer\n<< /Size " + (objects.length + 1) + " /Root 1 0 R >>\nstartxref\n" + start + "\n%%EOF\n")
                .getBytes(StandardCharsets.ISO_8859_1));
        return out.toByteArray();
    }

    @Test
    void annotationsAreDrawnAtTheirRectsHiddenOnesAreNotTheStateIsPickedAndAMissingOneIsMade() {
        final FontSource source = new FontSource();
        source.openPdfFile(pdf(
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 /MediaBox [0 0 50 50] >>",
                "<< /Type /Page /Parent 2 0 R /Contents 4 0 R /Resources << >> /Annots [5 0 R 6 0 R 7 0 R 11 0 R] >>",
                "stream:|",
                // a square whose appearance, a box of 10, fills its /Rect of 20 in red
                "<< /Type /Annot /Subtype /Square /Rect [10 10 30 30] /AP << /N 8 0 R >> >>",
                // hidden (/F 2): not drawn
                "<< /Type /Annot /Subtype /Square /F 2 /Rect [35 35 45 45] /AP << /N 8 0 R >> >>",
                // a check box in its on state: green, not the black of Off
                "<< /Type /Annot /Subtype /Widget /FT /Btn /Rect [35 5 45 15] /AS /On /AP << /N << /Off 10 0 R /On 9 0 R >> >> >>",
                "stream:/Subtype /Form /BBox [0 0 10 10]|1 0 0 rg 0 0 10 10 re f",
                "stream:/Subtype /Form /BBox [0 0 10 10] /Matrix [1 0 0 1 0 0]|0 1 0 rg 0 0 10 10 re f",
                "stream:/Subtype /Form /BBox [0 0 10 10]|0 g 0 0 10 10 re f",
                // no normal appearance: one is made from the background colour of /MK
                "<< /Type /Annot /Subtype /Widget /Rect [5 35 15 45] /AP << >> /MK << /BG [0 0 1] >> >>"));

        final DecodedPage page = new DecodedPage(source, 50, 50);

        // as the page driver does after the content: the page's /Annots, then the forms built into the decoder
        final FormHandler forms = new FormHandler();
        forms.initCache();
        forms.addPageStream(1, 0, source.getPageData(), 1, source, page.page.getKeyArray(ANNOTS));
        forms.buildPageForms(1, page.decoder);

        final BufferedImage image = page.paint();

        // page point (x, y) is pixel (x, 49 - y)
        assertEquals(RED, image.getRGB(11, 49 - 11));
        assertEquals(RED, image.getRGB(29, 49 - 29));
        assertEquals(WHITE, image.getRGB(32, 49 - 20));
        assertEquals(WHITE, image.getRGB(40, 49 - 40));
        assertEquals(GREEN, image.getRGB(40, 49 - 10));
        assertEquals(BLUE, image.getRGB(10, 49 - 40));
    }
}
