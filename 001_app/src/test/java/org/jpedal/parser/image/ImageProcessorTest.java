package org.jpedal.parser.image;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import org.jpedal.clip.RenderContext;
import org.jpedal.codec.DecoderBase;
import org.jpedal.codec.FontSource;
import org.jpedal.model.ObjectCache;
import org.jpedal.objects.TextMatrix;
import org.jpedal.pdf.objects.PdfObject;
import org.junit.jupiter.api.Test;

class ImageProcessorTest {

    private static byte[] bytes(final String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    private static StandardImageProcessor processor(final FontSource source, final RenderContext target, final TextMatrix gs) {
        final StandardImageProcessor processor = new StandardImageProcessor(0, source, null, null, new ObjectCache(), null, null);
        processor.setRenderTarget(target);
        processor.setGraphicsState(gs);
        return processor;
    }

    /** an image dictionary read from its text */
    private static PdfObject dictionary(final String text) {
        final PdfObject image = new PdfObject("1 0 R");
        image.setUnresolvedData(bytes(text), 0);
        new DecoderBase(null).readObject(image);
        return image;
    }

    private static int[] pixels(final BufferedImage image) {
        return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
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
    void samplesOfEveryDepthGoThroughDecodeAndTheColourSpace() {
        final ImageProcessor p = processor(null, null, new TextMatrix());
        // 1-bit gray inverted by /Decode: bits 0 1 1 0 give white black black white
        assertArrayEquals(new int[]{0xffffffff, 0xff000000, 0xff000000, 0xffffffff},
                pixels(p.decode(dictionary("<< /Width 4 /Height 1 /BitsPerComponent 1 /ColorSpace /DeviceGray /Decode [1 0] >>"),
                        new byte[]{0x60})));
        // 2-bit gray 0..3, and 4-bit gray with /Decode [0 0.5]
        assertArrayEquals(new int[]{0xff000000, 0xff555555, 0xffaaaaaa, 0xffffffff},
                pixels(p.decode(dictionary("<< /Width 4 /Height 1 /BitsPerComponent 2 /ColorSpace /DeviceGray >>"),
                        new byte[]{0x1b})));
        assertArrayEquals(new int[]{0xff000000, 0xff808080},
                pixels(p.decode(dictionary("<< /Width 2 /Height 1 /BitsPerComponent 4 /ColorSpace /DeviceGray /Decode [0 0.5] >>"),
                        new byte[]{0x0f})));
        // 8-bit gray rows of an odd width, and 8-bit RGB
        assertArrayEquals(new int[]{0xff101010, 0xff808080, 0xffffffff, 0xff000000},
                pixels(p.decode(dictionary("<< /Width 2 /Height 2 /BitsPerComponent 8 /ColorSpace /DeviceGray >>"),
                        new byte[]{0x10, (byte) 0x80, (byte) 0xff, 0})));
        assertArrayEquals(new int[]{0xffff0000, 0xff00ff80},
                pixels(p.decode(dictionary("<< /Width 2 /Height 1 /BitsPerComponent 8 /ColorSpace /DeviceRGB >>"),
                        new byte[]{(byte) 0xff, 0, 0, 0, (byte) 0xff, (byte) 0x80})));
        // 16-bit RGB keeps the high byte; /Decode [1 0 0 1 0 1] inverts red
        assertArrayEquals(new int[]{0xff00ff00},
                pixels(p.decode(dictionary("<< /Width 1 /Height 1 /BitsPerComponent 16 /ColorSpace /DeviceRGB /Decode [1 0 0 1 0 1] >>"),
                        new byte[]{(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, 0, 0})));
        // 2-bit Indexed: /Decode maps to indices, [3 0] reverses them
        assertArrayEquals(new int[]{0xff0000ff, 0xffff0000},
                pixels(p.decode(dictionary("<< /Width 2 /Height 1 /BitsPerComponent 2 /ColorSpace [/Indexed /DeviceRGB 3 <ff0000 00ff00 808080 0000ff>] /Decode [3 0] >>"),
                        new byte[]{0x30})));
        // no data, or a filter not decoded here, gives no image
        assertNull(p.decode(dictionary("<< /Width 2 /Height 1 >>"), null));
        assertNull(p.decode(dictionary("<< /Width 2 /Height 1 /Filter /JBIG2Decode >>"), new byte[4]));
    }

    private static void assertArrayEquals(final int[] expected, final int[] actual) {
        org.junit.jupiter.api.Assertions.assertArrayEquals(expected, actual,
                () -> java.util.Arrays.toString(actual).replaceAll("(-?\\d+)", "$1"));
    }

    @Test
    void stencilPaintsTheFillColourAndColourKeyMasksOut() {
        final TextMatrix gs = new TextMatrix();
        gs.fillColor.setRGB(0x00ff00);
        final ImageProcessor p = processor(null, null, gs);
        // /ImageMask: 0 paints, 1 leaves the page; /Decode [1 0] swaps them
        assertArrayEquals(new int[]{0xff00ff00, 0, 0xff00ff00},
                pixels(p.decode(dictionary("<< /Width 3 /Height 1 /ImageMask true >>"), new byte[]{0x40})));
        assertArrayEquals(new int[]{0, 0xff00ff00, 0},
                pixels(p.decode(dictionary("<< /Width 3 /Height 1 /ImageMask true /Decode [1 0] >>"), new byte[]{0x40})));
        // /Mask [0 15]: gray samples 0..15 are not painted
        assertArrayEquals(new int[]{0, 0xffffffff},
                pixels(p.decode(dictionary("<< /Width 2 /Height 1 /BitsPerComponent 8 /ColorSpace /DeviceGray /Mask [0 15] >>"),
                        new byte[]{10, (byte) 0xff})));
    }

    /** a file of the given objects (numbered from 1) without a valid xref, so the reader scans it */
    private static byte[] pdf(final byte[]... objects) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(bytes("%PDF-1.4\n"));
        for (int i = 0; i < objects.length; i++) {
            out.writeBytes(bytes((i + 1) + " 0 obj\n"));
            out.writeBytes(objects[i]);
            out.writeBytes(bytes("\nendobj\n"));
        }
        out.writeBytes(bytes("trailer\n<< /Root 1 0 R >>\nstartxref\n99999\n%%EOF\n"));
        return out.toByteArray();
    }

    private static byte[] stream(final String dict, final byte[] data) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(bytes("<< " + dict + " /Length " + data.length + " >>\nstream\n"));
        out.writeBytes(data);
        out.writeBytes(bytes("\nendstream"));
        return out.toByteArray();
    }

    @Test
    void imageXObjectWithSoftMaskAndExplicitMaskIsDrawnOnThePage() {
        final FontSource source = new FontSource();
        source.openPdfFile(pdf(bytes("<< /Type /Catalog >>"),
                // 2 x 1 RGB: red, blue, with a soft mask (opaque, half) and a stencil mask (both painted)
                stream("/Type /XObject /Subtype /Image /Width 2 /Height 1 /BitsPerComponent 8 /ColorSpace /DeviceRGB /SMask 3 0 R",
                        new byte[]{(byte) 0xff, 0, 0, 0, 0, (byte) 0xff}),
                stream("/Type /XObject /Subtype /Image /Width 2 /Height 1 /BitsPerComponent 8 /ColorSpace /DeviceGray",
                        new byte[]{(byte) 0xff, (byte) 0x80}),
                // 1 x 1 RGB green whose 2 x 1 mask leaves out the right half
                stream("/Type /XObject /Subtype /Image /Width 1 /Height 1 /BitsPerComponent 8 /ColorSpace /DeviceRGB /Mask 5 0 R",
                        new byte[]{0, (byte) 0xff, 0}),
                stream("/Type /XObject /Subtype /Image /Width 2 /Height 1 /ImageMask true", new byte[]{0x40})));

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
}
