/*
 * Drives TextDecoder with text-showing operands and checks both the text it returns and what lands
 * on a 200 x 200 page. Each test instance builds one RenderContext and one TextMatrix and hands
 * both to the decoder. The decoder draws into that context and reads and moves the matrix's
 * transform state, so successive show calls pile up glyphs and advance the same text matrix, and
 * paint renders all of them at the end. Fonts are read from small in-memory PDFs built by
 * FontTestFiles. The last test instead runs a whole page content stream through DecodedPage,
 * covering Tf, Td, Tr and the fill colour.
 */
package org.jpedal.parser.text;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.jpedal.clip.RenderContext;
import org.jpedal.codec.FontSource;
import org.jpedal.color.DefaultColorSpace;
import org.jpedal.display.GlyphRecorder;
import org.jpedal.font.FontBase;
import org.jpedal.font.FontTestFiles;
import org.jpedal.font.TrueTypeFont;
import org.jpedal.font.glyph.Type3Glyph;
import org.jpedal.font.glyph.Type3State;
import org.jpedal.model.TransformState;
import org.jpedal.objects.TextMatrix;
import org.jpedal.parser.DecodedPage;
import org.jpedal.parser.RenderState;
import org.jpedal.pdf.objects.PdfObject;
import org.junit.jupiter.api.Test;

class TextDecoderTest {

    private static final String CATALOG = "<< /Type /Catalog /Pages 2 0 R >>";
    private static final String PAGES = "<< /Type /Pages /Kids [] /Count 0 >>";

    /**
     * Shared by the decoder and by paint, so glyphs drawn by show stay here until paint renders
     * them.
     */
    private final RenderContext page = new RenderContext(1, true, 10, null);
    private final TextMatrix gs = new TextMatrix();
    private final TextDecoder decoder;

    TextDecoderTest() {
        // The tests read unpainted pixels back as white, which this white 200 x 200 background
        // provides.
        page.setColorAt(200, 200, Color.WHITE);
        final RenderState state = new RenderState();
        state.setRenderFlags(false, false, 0, 7, false);
        // The decoder gets page as its drawing target here and gs on the next line, so its drawing
        // and its text state are the same objects the helpers below use.
        decoder = new TextDecoder(state, null, null, null, null, null, page, null);
        decoder.setGraphicsState(gs);
    }

    /**
     * Sets the font size and the text origin, then decodes the whole operand string. ISO-8859-1
     * keeps every char as one byte, so the operands reach the decoder byte for byte. The returned
     * text is what was shown, and the matrix is left advanced past the last glyph.
     */
    private String show(final FontBase font, final float size, final float x, final float y, final String operands) {
        final TransformState ts = gs.getTransformState();
        ts.setFont(size, "F1");
        // Row 2 of the text matrix holds the translation, so x and y are where the first glyph's
        // origin sits.
        ts.matrix[2][0] = x;
        ts.matrix[2][1] = y;
        final byte[] stream = operands.getBytes(StandardCharsets.ISO_8859_1);
        return decoder.decodeText(ts, font, stream, 0, stream.length, false);
    }

    private BufferedImage paint() {
        final BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        page.setGraphics(image.createGraphics());
        page.paint(null, null);
        return image;
    }

    /**
     * Tests only the blue channel, with y counted up from the bottom: yUp 0 is image row 199,
     * matching the upward y of the page.
     */
    private static boolean dark(final BufferedImage image, final int x, final int yUp) {
        return (image.getRGB(x, 199 - yUp) & 0xff) < 128;
    }

    @Test
    void embeddedAndSubstituteGlyphsAreDrawnAndTheTextMatrixAdvances() {
        final FontSource source = FontTestFiles.open(Map.of(1, CATALOG, 2, PAGES,
                5, "<< /Type /Font /Subtype /TrueType /BaseFont /Square /FirstChar 65 /LastChar 65 /Widths [600]"
                        + " /FontDescriptor 7 0 R >>",
                7, "<< /Type /FontDescriptor /FontName /Square /Flags 4 /FontBBox [0 0 500 700] /FontFile2 9 0 R >>",
                9, FontTestFiles.trueType(),
                6, "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /FirstChar 32 /LastChar 65"
                        + " /Widths [250 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 600] >>"));
        // The TrueType program comes from object 9 through the descriptor of object 5; Helvetica
        // in object 6 has no font file of its own.
        final TrueTypeFont square = new TrueTypeFont(source, null, new HashMap(), false);
        square.loadFont(FontTestFiles.read(source, 5), "Square", true);
        final FontBase helvetica = new FontBase(source);
        helvetica.loadFont(FontTestFiles.read(source, 6), "Helvetica", true);

        // two squares 50 x 70 at size 100, the second moved on by 600 and 400 thousandths
        assertEquals("A A", show(square, 100, 10, 20, "[(A) -400 <41>] TJ"));
        // 10 + 60 for the first A, + 40 because the TJ number -400 moves on by 400 / 1000 x 100, +
        // 60 for the second A gives 170.
        assertEquals(170, gs.getTransformState().matrix[2][0], 1e-3);

        // Tc, Tw (on the space) and Tz: (60 + 1) + (25 + 1 + 10) + (60 + 1), halved
        final TransformState ts = gs.getTransformState();
        ts.setCharacterSpacing(1);
        ts.setWordSpacing(10);
        ts.setHorizontalScaling(0.5f);
        assertEquals("A A", show(helvetica, 100, 0, 150, "(A A) Tj"));
        assertEquals(79, ts.matrix[2][0], 1e-3);

        final BufferedImage image = paint();
        // Each square is 500 / 1000 x 100 = 50 wide and 70 tall from y 20, so the first spans x
        // 10..60 and the second x 110..160; x 85 falls in the gap, x 5 lies before the first
        // square and y 95 lies above both.
        assertTrue(dark(image, 35, 55) && dark(image, 135, 55));
        assertTrue(!dark(image, 85, 55) && !dark(image, 5, 55) && !dark(image, 35, 95));
        // Counts dark pixels in the 30 x 50 box above the Helvetica origin (0, 150); the letter
        // passes only with more than 100 of them.
        int letter = 0;
        for (int x = 0; x < 30; x++) {
            for (int y = 150; y < 200; y++) {
                letter += dark(image, x, y) ? 1 : 0;
            }
        }
        assertTrue(letter > 100, "the substitute glyph of A is drawn");
    }

    @Test
    void type3GlyphsAreDrawnFromTheirRecordingInTheFillColour() {
        final FontSource source = FontTestFiles.open(Map.of(1, CATALOG, 2, PAGES,
                5, "<< /Type /Font /Subtype /Type3 /FontMatrix [0.01 0 0 0.01 0 0] /FontBBox [0 0 100 100]"
                        + " /FirstChar 97 /LastChar 97 /Widths [100] /Encoding << /Differences [97 /tri] >> >>"));
        final FontBase font = new FontBase(source);
        // Glyphs of this font come from the state, which receives below a recorded drawing under
        // the name that /Differences gives code 97.
        font.state = new Type3State();
        final PdfObject dictionary = FontTestFiles.read(source, 5);
        font.setResources(dictionary);
        font.readEncoding(dictionary, null);
        font.readBounds(dictionary, false);
        final GlyphRecorder recorder = new GlyphRecorder(0, false, 20, null);
        final GeneralPath triangle = new GeneralPath();
        triangle.moveTo(0, 0);
        triangle.lineTo(100, 0);
        triangle.lineTo(50, 100);
        triangle.closePath();
        // The triangle is recorded in glyph units 0..100 before the fill colour is set to red, so
        // red pixels later show that the colour current when the text is shown is used.
        recorder.fillShape(gs, triangle, false);
        font.state.addGlyph(font.glyphSets.get("tri"), new Type3Glyph(recorder, 100, 100, 1));
        gs.fillColor = new DefaultColorSpace();
        gs.fillColor.setColor(new float[]{1, 0, 0});

        // FontMatrix 0.01 at size 50 turns 100 glyph units into 50: each triangle is 50 wide and
        // each advance is 100 x 0.01 x 50 = 50, so two glyphs from x 20 end at 120.
        assertEquals("aa", show(font, 50, 20, 20, "(aa) Tj"));
        assertEquals(120, gs.getTransformState().matrix[2][0], 1e-3);
        final BufferedImage image = paint();
        // The first triangle spans x 20..70 from y 20 with its apex at (45, 70); (45, 25) lies
        // inside it and (95, 25) inside the second, while (25, 65) lies left of the narrow top.
        assertEquals(Color.RED.getRGB(), image.getRGB(45, 199 - 25));
        assertEquals(Color.RED.getRGB(), image.getRGB(95, 199 - 25));
        assertEquals(Color.WHITE.getRGB(), image.getRGB(25, 199 - 65));
    }

    @Test
    void pageTextIsDrawnThroughTheInterpreterWithSimpleAndType0Fonts() {
        // F1 and F2 draw the same square through a simple font and an Identity-H Type0 font; F3 is
        // a Type3 font whose box glyph runs from object 11 in red; the last block uses render mode
        // 7 to make text a clip for the blue rectangle, and Q drops that clip.
        final String content = "BT /F1 20 Tf 5 5 Td (A) Tj ET BT /F2 20 Tf 25 5 Td <0001> Tj ET"
                + " 1 0 0 rg BT /F3 10 Tf 5 30 Td (aa) Tj ET"
                + " q BT 7 Tr /F1 10 Tf 40 40 Td (A) Tj ET 0 0 1 rg 0 30 50 20 re f Q";
        final FontSource source = FontTestFiles.open(Map.of(1, CATALOG,
                2, "<< /Type /Pages /Kids [3 0 R] /Count 1 /MediaBox [0 0 50 50] >>",
                3, "<< /Type /Page /Parent 2 0 R /Contents 4 0 R /Resources << /Font << /F1 5 0 R /F2 6 0 R /F3 10 0 R >> >> >>",
                4, content.getBytes(StandardCharsets.ISO_8859_1),
                5, "<< /Type /Font /Subtype /TrueType /BaseFont /Square /FirstChar 65 /LastChar 65 /Widths [600]"
                        + " /FontDescriptor 7 0 R >>",
                6, "<< /Type /Font /Subtype /Type0 /BaseFont /Square /Encoding /Identity-H /DescendantFonts"
                        + " [<< /Type /Font /Subtype /CIDFontType2 /BaseFont /Square /FontDescriptor 7 0 R >>] >>",
                7, "<< /Type /FontDescriptor /FontName /Square /Flags 4 /FontBBox [0 0 500 700] /FontFile2 9 0 R >>",
                9, FontTestFiles.trueType(),
                10, "<< /Type /Font /Subtype /Type3 /FontMatrix [0.01 0 0 0.01 0 0] /FontBBox [0 0 100 100] /FirstChar 97"
                        + " /LastChar 97 /Widths [150] /Encoding << /Differences [97 /box] >> /CharProcs << /box 11 0 R >> >>",
                11, "150 0 0 0 100 100 d1 0 0 100 100 re f".getBytes(StandardCharsets.ISO_8859_1)));
        // Image rows are 49 - y because the page y axis points up; x 20 falls between the two
        // squares and y 22 lies above their 14-unit height.
        final BufferedImage image = new DecodedPage(source, 50, 50).paint();
        // squares 10 x 14 at (5, 5) and (25, 5)
        assertEquals(Color.BLACK.getRGB(), image.getRGB(10, 49 - 10));
        assertEquals(Color.BLACK.getRGB(), image.getRGB(30, 49 - 10));
        assertEquals(Color.WHITE.getRGB(), image.getRGB(20, 49 - 10));
        assertEquals(Color.WHITE.getRGB(), image.getRGB(10, 49 - 22));
        // Type3 boxes 10 x 10 at (5, 30) and (20, 30), in the fill colour
        assertEquals(Color.RED.getRGB(), image.getRGB(10, 49 - 35));
        assertEquals(Color.RED.getRGB(), image.getRGB(25, 49 - 35));
        assertEquals(Color.WHITE.getRGB(), image.getRGB(17, 49 - 35));
        // text as a clip (Tr 7): the fill shows only in the square 5 x 7 at (40, 40)
        assertEquals(Color.BLUE.getRGB(), image.getRGB(42, 49 - 42));
        assertEquals(Color.WHITE.getRGB(), image.getRGB(42, 49 - 48));
        assertEquals(Color.WHITE.getRGB(), image.getRGB(35, 49 - 42));
    }
}
