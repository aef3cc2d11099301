package app.pdf;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import org.jpedal.codec.FontSource;
import org.jpedal.model.objects.PdfTypes;
import org.jpedal.pdf.objects.PageObject;
import org.jpedal.pdf.objects.PdfObject;
import org.junit.jupiter.api.Test;

class PdfImageWriterTest {

    private final FontSource source = new FontSource();

    /** writes the image as a PDF, opens it with the project's reader and gives the page's image XObject Im0 */
    private PdfObject writeAndOpen(final BufferedImage image) throws Exception {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        new PdfImageWriter().write(image, out);
        source.openPdfFile(out.toByteArray());
        assertEquals(1, source.getPageCount());
        assertEquals(image.getWidth(), source.getPageData().getPageWidth(1));
        assertEquals(image.getHeight(), source.getPageData().getPageHeight(1));
        final PdfObject page = new PageObject(source.getPageReference(1));
        source.readObject(page);
        final PdfObject xobject = page.getDictionary(PdfTypes.keyId("Resources"))
                .getDictionary(PdfTypes.keyId("XObject")).getDictionary(PdfTypes.keyId("Im0"));
        assertEquals(image.getWidth(), xobject.getInt(PdfTypes.keyId("Width")));
        assertEquals(image.getHeight(), xobject.getInt(PdfTypes.keyId("Height")));
        return xobject;
    }

    private byte[] samples(final PdfObject stream) {
        return source.readStream(stream, true, true, false, false, false, null);
    }

    @Test
    void argbImageComesBackAsRgbSamplesAndASoftMask() throws Exception {
        final BufferedImage image = new BufferedImage(3, 2, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, 3, 2, new int[]{0xFF102030, 0x80405060, 0x00708090, 0xFFA0B0C0, 0x40D0E0F0, 0xFF010203}, 0, 3);
        final PdfObject xobject = writeAndOpen(image);
        assertEquals("DeviceRGB", xobject.getName(PdfTypes.keyId("ColorSpace")));
        assertArrayEquals(new byte[]{0x10, 0x20, 0x30, 0x40, 0x50, 0x60, 0x70, (byte) 0x80, (byte) 0x90,
                (byte) 0xA0, (byte) 0xB0, (byte) 0xC0, (byte) 0xD0, (byte) 0xE0, (byte) 0xF0, 1, 2, 3}, samples(xobject));
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0x80, 0, (byte) 0xFF, 0x40, (byte) 0xFF},
                samples(xobject.getDictionary(PdfTypes.keyId("SMask"))));
    }

    @Test
    void grayImageIsDeviceGrayWithoutMask() throws Exception {
        final BufferedImage image = new BufferedImage(4, 1, BufferedImage.TYPE_BYTE_GRAY);
        image.getRaster().setPixels(0, 0, 4, 1, new int[]{0, 85, 170, 255});
        final PdfObject xobject = writeAndOpen(image);
        assertEquals("DeviceGray", xobject.getName(PdfTypes.keyId("ColorSpace")));
        assertNull(xobject.getDictionary(PdfTypes.keyId("SMask")));
        assertArrayEquals(new byte[]{0, 85, (byte) 170, (byte) 255}, samples(xobject));
    }
}
