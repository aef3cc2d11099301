package org.jpedal.parser.image;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import org.jpedal.clip.RenderContext;
import org.jpedal.codec.FontSource;
import org.jpedal.color.TestPdf;
import org.jpedal.model.ObjectCache;
import org.jpedal.objects.TextMatrix;
import org.jpedal.parser.DecodedPage;
import org.jpedal.pdf.objects.PdfObject;
import org.junit.jupiter.api.Test;

class ImageProcessorTest {

    private static final String STENCIL = "/Type /XObject /Subtype /Image /Width 2 /Height 1 /ImageMask true";

    private static byte[] bytes(final String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    private static StandardImageProcessor processor(final FontSource source, final RenderContext target, final TextMatrix gs) {
        final StandardImageProcessor processor = new StandardImageProcessor(0, source, null, null, new ObjectCache(), null, null);
        processor.setRenderTarget(target);
        processor.setGraphicsState(gs);
        return processor;
    }

    /** the page painted into a 20 x 20 ARGB image, the image (if drawn) covering all of it */
    private static BufferedImage paint(final RenderContext target) {
        final BufferedImage page = new BufferedImage(20, 20, BufferedImage.TYPE_INT_ARGB);
        final Graphics2D g2 = page.createGraphics();
        target.setGraphics(g2);
        target.paint(null, null);
        g2.dispose();
        return page;
    }

    private static TextMatrix fullPage() {
        final TextMatrix gs = new TextMatrix();
        gs.ctm = new float[][]{{20, 0, 0}, {0, 20, 0}, {0, 0, 1}};
        return gs;
    }

    @Test
    void imageXObjectWithSoftMaskAndExplicitMaskIsDrawnOnThePage() {
        final FontSource source = new TestPdf().object("<< /Type /Catalog >>")
                // 2 x 1 RGB: red, blue, with a soft mask (opaque, half) and a stencil mask (both painted)
                .stream("/Type /XObject /Subtype /Image /Width 2 /Height 1 /BitsPerComponent 8 /ColorSpace /DeviceRGB /SMask 3 0 R",
                        new byte[]{(byte) 0xff, 0, 0, 0, 0, (byte) 0xff})
                .stream("/Type /XObject /Subtype /Image /Width 2 /Height 1 /BitsPerComponent 8 /ColorSpace /DeviceGray",
                        new byte[]{(byte) 0xff, (byte) 0x80})
                // 1 x 1 RGB green whose 2 x 1 mask leaves out the right half
                .stream("/Type /XObject /Subtype /Image /Width 1 /Height 1 /BitsPerComponent 8 /ColorSpace /DeviceRGB /Mask 5 0 R",
                        new byte[]{0, (byte) 0xff, 0})
                .stream(STENCIL, new byte[]{0x40}).open();

        final RenderContext target = new RenderContext(1, true, 20, null);
        target.setColorAt(20, 20, Color.WHITE);
        final TextMatrix gs = fullPage();
        final StandardImageProcessor processor = processor(source, target, gs);
        final PdfObject softMasked = new PdfObject("2 0 R");
        source.readObject(softMasked);
        assertEquals(7, processor.processImage("Im1", 7, softMasked));
        assertEquals("Im1", processor.getImageName());
        BufferedImage page = paint(target);
        assertEquals(0xffff0000, page.getRGB(5, 10));
        // half blue over white
        final int half = page.getRGB(15, 10);
        assertEquals(0x7f, half >> 16 & 255, 1, Integer.toHexString(half));
        assertEquals(0xff, half & 255);

        final RenderContext second = new RenderContext(1, true, 20, null);
        second.setColorAt(20, 20, Color.WHITE);
        final PdfObject masked = new PdfObject("4 0 R");
        source.readObject(masked);
        processor(source, second, gs).processImage("Im2", 0, masked);
        page = paint(second);
        assertEquals(0xff00ff00, page.getRGB(5, 10));
        assertEquals(0xffffffff, page.getRGB(15, 10));
    }

    @Test
    void inlineImagesPlainAndDctAreReadUpToEi() throws Exception {
        // 2 x 1 gray inline image with abbreviated keys, then more content after EI
        final byte[] content = bytes("q BI /W 2 /H 1 /BPC 8 /CS /G ID \u0000\u00ff EI Q");
        final int afterBI = 4;
        final int afterID = new String(content, StandardCharsets.ISO_8859_1).indexOf("ID") + 2;
        final RenderContext target = new RenderContext(1, true, 20, null);
        target.setColorAt(20, 20, Color.WHITE);
        final int next = processor(null, target, fullPage()).processInlineImage(afterID, afterBI, content, 0);
        assertEquals(" Q", new String(content, next, content.length - next, StandardCharsets.ISO_8859_1));
        BufferedImage page = paint(target);
        assertEquals(0xff000000, page.getRGB(5, 10));
        assertEquals(0xffffffff, page.getRGB(15, 10));

        // a DCT inline image: its length comes from the search for EI
        final BufferedImage red = new BufferedImage(16, 8, BufferedImage.TYPE_INT_RGB);
        final Graphics2D g2 = red.createGraphics();
        g2.setColor(Color.RED);
        g2.fillRect(0, 0, 16, 8);
        g2.dispose();
        final ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(red, "jpeg", jpeg);
        final ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.writeBytes(bytes("BI /W 16 /H 8 /BPC 8 /CS /RGB /F /DCT ID "));
        stream.writeBytes(jpeg.toByteArray());
        stream.writeBytes(bytes("\nEI"));
        final byte[] dct = stream.toByteArray();
        final RenderContext second = new RenderContext(1, true, 20, null);
        second.setColorAt(20, 20, Color.WHITE);
        final int end = processor(null, second, fullPage()).processInlineImage(
                new String(dct, StandardCharsets.ISO_8859_1).indexOf("ID") + 2, 2, dct, 0);
        assertEquals(dct.length, end);
        page = paint(second);
        final int pixel = page.getRGB(10, 10);
        assertEquals(0xfe, (pixel >> 16 & 255) & 0xfe, Integer.toHexString(pixel));
        assertEquals(0, (pixel >> 8 & 255) & 0xf0, Integer.toHexString(pixel));
    }

    @Test
    void maskImageIsTheFormDrawnIntoItsBox() {
        final FontSource source = new TestPdf().object("<< /Type /Catalog >>")
                .stream("/Type /XObject /Subtype /Form /BBox [0 0 10 10] /Resources << >>", bytes("0 0 1 rg 0 0 5 5 re f")).open();
        final PdfObject form = new PdfObject("2 0 R");
        source.readObject(form);
        // the box at scale 2, bottom row first: the blue square fills the bottom left quarter
        final BufferedImage mask = MaskImageBuilder.createMaskImage(form, 0, 10, 0, 10, source, null, null, 0, 1, true, 2, new TextMatrix());
        assertEquals(20, mask.getWidth());
        assertEquals(0xff0000ff, mask.getRGB(2, 2));
        assertEquals(0, mask.getRGB(15, 2) >>> 24);
        assertEquals(0, mask.getRGB(2, 17) >>> 24);
    }

    @Test
    void pageContentDrawsInlineImagesAndImageXObjectsAndGoesOnAfterThem() {
        // 40 x 20 page: an inline 2 x 1 RGB image (red, green) over the left half, a stencil
        // painted blue over the right half (its left column only), then a black square
        final String content = "q 20 0 0 10 0 10 cm BI /W 2 /H 1 /BPC 8 /CS /RGB ID \u00ff\u0000\u0000\u0000\u00ff\u0000 EI Q "
                + "q 0 0 1 rg 20 0 0 10 20 10 cm /Im1 Do Q 0 g 0 0 5 5 re f";
        final FontSource source = TestPdf.page(40, 20, "<< /XObject << /Im1 5 0 R >> >>", content).stream(STENCIL, new byte[]{0x40}).open();
        final BufferedImage image = new DecodedPage(source, 40, 20).paint();
        // rows from the top: the images cover page y 10..20, the square y 0..5
        assertEquals(0xffff0000, image.getRGB(5, 5));
        assertEquals(0xff00ff00, image.getRGB(15, 5));
        assertEquals(0xff0000ff, image.getRGB(25, 5));
        assertEquals(0xffffffff, image.getRGB(35, 5));
        assertEquals(0xff000000, image.getRGB(2, 17));
        assertEquals(0xffffffff, image.getRGB(10, 17));
    }
}
