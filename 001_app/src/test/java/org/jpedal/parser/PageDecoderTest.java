package org.jpedal.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;

import org.jpedal.clip.RenderContext;
import org.jpedal.codec.FontSource;
import org.jpedal.color.TestPdf;
import org.jpedal.model.TransformState;
import org.junit.jupiter.api.Test;

/** Content streams decoded by the interpreter into a display list, painted and checked by pixels. */
class PageDecoderTest {

    private static final int RED = 0xffff0000, BLUE = 0xff0000ff, BLACK = 0xff000000, WHITE = 0xffffffff;

    /** a one-page document of 50 x 50 points with the given content and an optional form Fm1 */
    private static FontSource open(final String content, final String form) {
        // The resources map Fm1 to object 5, the form stream. Its 10 x 10 box is moved to (20, 20)
        // by its matrix.
        return TestPdf.page(50, 50, "<< /XObject << /Fm1 5 0 R >> >>", content).stream(
                "/Type /XObject /Subtype /Form /BBox [0 0 10 10] /Matrix [1 0 0 1 20 20]", form.getBytes(StandardCharsets.ISO_8859_1)).open();
    }

    /** decodes page 1 as the page driver does and paints it onto a 50 x 50 image, y up */
    private static BufferedImage render(final String content, final String form) {
        return new DecodedPage(open(content, form), 50, 50).paint();
    }

    /** the pixel at page point (x, y), y up */
    private static int at(final BufferedImage image, final int x, final int y) {
        // Page y runs up and image rows run down, so on a 50-high image page y 0 is row 49.
        return image.getRGB(x, 49 - y);
    }

    @Test
    void qAndQRestoreTheMatrixAndClip() {
        // The clip 5..15 is scaled by 2 to 10..30, so red fills only that square: (20, 20) is red,
        // while (7, 7) and (32, 32) stay white.
        final BufferedImage image = render("q 2 0 0 2 0 0 cm 5 5 10 10 re W n 1 0 0 rg 0 0 50 50 re f Q "
                + "0 0 1 rg 0 0 5 5 re f 40 40 5 5 re f", "");
        assertEquals(RED, at(image, 20, 20));
        assertEquals(WHITE, at(image, 7, 7));
        assertEquals(WHITE, at(image, 32, 32));
        // after Q: the unscaled matrix and no clip
        assertEquals(BLUE, at(image, 2, 2));
        assertEquals(WHITE, at(image, 7, 2));
        assertEquals(BLUE, at(image, 42, 42));
    }

    @Test
    void formIsDrawnThroughItsMatrixAndClippedToItsBox() {
        // The form's fill at -20 is shifted by 20 to 0..50, then clipped to the box at 20..30. So
        // (25, 25) is black and (15, 15) and (35, 35) stay white.
        final BufferedImage image = render("0 0 1 rg /Fm1 Do 0 0 5 5 re f", "0 g -20 -20 50 50 re f");
        assertEquals(BLACK, at(image, 25, 25));
        assertEquals(WHITE, at(image, 35, 35));
        assertEquals(WHITE, at(image, 15, 15));
        // the page's colour and matrix are back after the form
        assertEquals(BLUE, at(image, 2, 2));
    }

    @Test
    void formUnderALuminositySoftMaskShowsWhereTheMaskIsLight() {
        // the mask: white left half, black right half and a black corner at the bottom left
        final String group = "1 g 0 0 25 50 re f 0 g 25 0 25 50 re f 0 0 10 5 re f";
        // a stroke, which the fill path does not mask by itself, covering the page red
        final String form = "1 0 0 RG 50 w 0 25 m 50 25 l S";
        final FontSource source = TestPdf.page(50, 50, "<< /XObject << /Fm1 5 0 R >>"
                + " /ExtGState << /GS1 << /SMask << /S /Luminosity /G 6 0 R >> >> >> >>", "/GS1 gs /Fm1 Do")
                .stream("/Type /XObject /Subtype /Form /BBox [0 0 50 50]", form.getBytes(StandardCharsets.ISO_8859_1))
                .stream("/Type /XObject /Subtype /Form /BBox [0 0 50 50] /Group << /S /Transparency /CS /DeviceRGB >>",
                        group.getBytes(StandardCharsets.ISO_8859_1)).open();
        final BufferedImage image = new DecodedPage(source, 50, 50).paint();
        // Red shows where the mask is white (x below 25). It is hidden where the mask is black:
        // the right half and the corner 0..10 x 0..5, so (5, 2) stays white.
        assertEquals(RED, at(image, 10, 10));
        assertEquals(RED, at(image, 10, 40));
        assertEquals(WHITE, at(image, 40, 10));
        assertEquals(WHITE, at(image, 40, 40));
        assertEquals(WHITE, at(image, 5, 2));
    }

    @Test
    void shadingAndTilingPatternFillsAreDrawnAndSoIsTheSquareAfterThem() {
        // a shading red left of x 5 to blue right of x 20; a 10 x 10 cell, red bottom left and blue top right quarter
        final String content = "q /Pattern cs /P1 scn 0 25 25 25 re f Q q /Pattern cs /P2 scn 30 30 20 20 re f Q 0 0 0 rg 0 0 25 25 re f";
        final FontSource source = TestPdf.page(50, 50, "<< /Pattern << /P1 5 0 R /P2 6 0 R >> >>", content)
                .object("<< /Type /Pattern /PatternType 2 /Shading << /ShadingType 2 /ColorSpace /DeviceRGB /Coords [5 0 20 0]"
                        + " /Extend [true true] /Function << /FunctionType 2 /Domain [0 1] /C0 [1 0 0] /C1 [0 0 1] /N 1 >> >> >>")
                .stream("/Type /Pattern /PatternType 1 /PaintType 1 /TilingType 1 /BBox [0 0 10 10] /XStep 10 /YStep 10 /Resources << >>",
                        "1 0 0 rg 0 0 5 5 re f 0 0 1 rg 5 5 5 5 re f".getBytes(StandardCharsets.ISO_8859_1)).open();
        final BufferedImage image = new DecodedPage(source, 50, 50).paint();
        // The shading axis runs from x 5 to x 20 and is extended at both ends. So x 2, before the
        // axis, is red, and x 22, after it, is blue.
        assertEquals(RED, at(image, 2, 40));
        assertEquals(BLUE, at(image, 22, 40));
        // Cells repeat every 10 from the origin. (32, 32) falls at (2, 2) in a cell, which is red;
        // (37, 37) at (7, 7) is blue; (37, 32) at (7, 2) is empty.
        assertEquals(RED, at(image, 32, 32));
        assertEquals(BLUE, at(image, 37, 37));
        assertEquals(WHITE, at(image, 37, 32));
        // The square after both q/Q blocks must be black, which shows the pattern colour space
        // ended at Q.
        assertEquals(BLACK, at(image, 10, 10));
    }

    @Test
    void aTilingPatternTurnedByItsMatrixFillsInStripes() {
        // a 10 x 10 cell, red below y 4, turned 45 degrees: red where (y - x) / sqrt 2, mod 10, is below 4
        final FontSource source = TestPdf.page(50, 50, "<< /Pattern << /P1 5 0 R >> >>", "/Pattern cs /P1 scn 0 0 50 50 re f")
                .stream("/Type /Pattern /PatternType 1 /PaintType 1 /TilingType 1 /BBox [0 0 10 10] /XStep 10 /YStep 10"
                        + " /Matrix [0.7071 0.7071 -0.7071 0.7071 0 0] /Resources << >>",
                        "1 0 0 rg 0 0 10 4 re f".getBytes(StandardCharsets.ISO_8859_1)).open();
        final BufferedImage image = new DecodedPage(source, 50, 50).paint();
        // (22 - 20) / 1.414 = 1.41 is below 4, so red. (30 - 20) / 1.414 = 7.07, so white. (20 -
        // 30) / 1.414 = -7.07, which is 2.93 mod 10, so red.
        assertEquals(RED, at(image, 20, 22));
        assertEquals(WHITE, at(image, 20, 30));
        assertEquals(RED, at(image, 30, 20));
    }

    @Test
    void aTilingCellThatSetsNoColourFillsBlackAndTheSquareAfterItIsDrawn() {
        // a 10 x 10 cell filling its bottom left quarter before setting any colour
        final String content = "q /Pattern cs /P1 scn 0 25 50 25 re f Q 0 0 1 rg 0 0 25 25 re f";
        final FontSource source = TestPdf.page(50, 50, "<< /Pattern << /P1 5 0 R >> >>", content)
                .stream("/Type /Pattern /PatternType 1 /PaintType 1 /TilingType 1 /BBox [0 0 10 10] /XStep 10 /YStep 10 /Resources << >>",
                        "0 0 5 5 re f".getBytes(StandardCharsets.ISO_8859_1)).open();
        final BufferedImage image = new DecodedPage(source, 50, 50).paint();
        // (12, 32) falls at (2, 2) in a cell, inside the 0..5 quarter, so it is black. (17, 32)
        // falls at (7, 2), outside the quarter.
        assertEquals(BLACK, at(image, 12, 32));
        assertEquals(WHITE, at(image, 17, 32));
        assertEquals(BLUE, at(image, 10, 10));
    }

    @Test
    void anImageDrawnBeforeType3TextStays() {
        // a red 1 x 1 image, then the glyph a of a Type3 font: a black square
        final FontSource source = TestPdf.page(50, 50, "<< /XObject << /Im1 5 0 R >> /Font << /T3 6 0 R >> >>",
                "q 20 0 0 20 25 25 cm /Im1 Do Q BT /T3 20 Tf 5 5 Td (a) Tj ET")
                .stream("/Type /XObject /Subtype /Image /Width 1 /Height 1 /ColorSpace /DeviceRGB /BitsPerComponent 8",
                        new byte[]{(byte) 0xff, 0, 0})
                .object("<< /Type /Font /Subtype /Type3 /FontBBox [0 0 1000 1000] /FontMatrix [0.001 0 0 0.001 0 0]"
                        + " /CharProcs << /sq 7 0 R >> /Encoding << /Type /Encoding /Differences [97 /sq] >>"
                        + " /FirstChar 97 /LastChar 97 /Widths [1000] >>")
                .stream("", "1000 0 0 0 1000 1000 d1 0 0 1000 1000 re f".getBytes(StandardCharsets.ISO_8859_1)).open();
        final BufferedImage page = new DecodedPage(source, 50, 50).paint();
        // The image fills 25..45. The glyph's 1000 units × 0.001 × 20 make a 20-point box at
        // 5..25, so (15, 15) is black.
        assertEquals(RED, at(page, 35, 35));
        assertEquals(BLACK, at(page, 15, 15));
        assertEquals(WHITE, at(page, 2, 40));
    }

    @Test
    void strokesThinnerThanAPixelStillShow() {
        // 0.5 wide lines across and down, each at a quarter pixel further on
        final BufferedImage image = render("0.5 w 0 10 m 50 10 l 0 20.25 m 50 20.25 l 0 30.5 m 50 30.5 l 0 40.75 m 50 40.75 l"
                + " 10 0 m 10 50 l 20.25 0 m 20.25 50 l 30.5 0 m 30.5 50 l 40.75 0 m 40.75 50 l S", "");
        // Column x 5 crosses the four horizontal lines and row y 5 crosses the four vertical ones.
        int across = 0, down = 0;
        for (int i = 0; i < 50; i++) {
            across += at(image, 5, i) == BLACK ? 1 : 0;
            down += at(image, i, 5) == BLACK ? 1 : 0;
        }
        // each one pixel wide
        assertEquals(4, across);
        assertEquals(4, down);
    }

    @Test
    void aStandard14FontWithoutWidthsAdvancesByItsMetrics() {
        // Helvetica's m is 833/1000 wide with its ink to 769: five at 20 from x 5 end their ink near x 87
        final FontSource source = TestPdf.page(120, 30, "<< /Font << /F1 5 0 R >> >>", "BT /F1 20 Tf 5 5 Td (mmmmm) Tj ET")
                .object("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>").open();
        final BufferedImage page = new DecodedPage(source, 120, 30).paint();
        int right = 0;
        for (int x = 0; x < 120; x++) {
            for (int y = 0; y < 30; y++) {
                right = page.getRGB(x, y) != WHITE ? x : right;
            }
        }
        // Four advances of 833 × 20 / 1000 = 66.64, plus ink of 769 × 20 / 1000 = 15.38, from x 5,
        // give 87.02.
        assertEquals(87, right, 2);
    }

    @Test
    void textOperatorsMoveTheTextMatrixAsThePdfRulesSay() {
        final PageDecoder decoder = new PageDecoder(new FontSource());
        decoder.setRenderFlags(true, false, 0, 7, false);
        decoder.setRenderer(new RenderContext(1, false, 20, null));

        // TL sets the leading, T* moves down by it, TD moves and sets the leading to -ty
        decoder.decodeStream("BT 14 TL 10 20 Td T* 5 -4 TD".getBytes(StandardCharsets.ISO_8859_1), false, false);
        TransformState text = decoder.textMatrix.getTransformState();
        assertEquals(15f, text.matrix[2][0]);
        assertEquals(2f, text.matrix[2][1]);
        assertEquals(4f, text.getLeading());

        // Td moves in text space, so through the scale that Tm sets
        decoder.decodeStream("2 0 0 2 100 200 Tm 1 1 Td".getBytes(StandardCharsets.ISO_8859_1), false, false);
        text = decoder.textMatrix.getTransformState();
        assertEquals(102f, text.matrix[2][0]);
        assertEquals(202f, text.matrix[2][1]);
        assertEquals(2f, text.matrix[0][0]);
    }
}
