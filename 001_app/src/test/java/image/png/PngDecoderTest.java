package image.png;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

class PngDecoderTest {

    private interface Writer {
        void write(BufferedImage image, OutputStream out) throws IOException;
    }

    private static void assertRoundTrip(final BufferedImage image, final Writer writer) throws Exception {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        writer.write(image, out);
        final BufferedImage read = new PngDecoder().decode(out.toByteArray());
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                assertEquals(image.getRGB(x, y), read.getRGB(x, y), "type " + image.getType() + " at " + x + "," + y);
            }
        }
    }

    private static BufferedImage sample(final int type) {
        final BufferedImage image = new BufferedImage(9, 6, type);
        for (int y = 0; y < 6; y++) {
            for (int x = 0; x < 9; x++) {
                image.setRGB(x, y, (255 - x * 25) << 24 | (x * 28) << 16 | (y * 50) << 8 | (x * y * 5));
            }
        }
        return image;
    }

    @Test
    void pngEncoderOutputDecodesToTheSamePixels() throws Exception {
        for (final int type : new int[]{BufferedImage.TYPE_BYTE_GRAY, BufferedImage.TYPE_INT_RGB, BufferedImage.TYPE_INT_ARGB}) {
            assertRoundTrip(sample(type), new PngDecoder2()::write);
        }
    }

    @Test
    void jdkWrittenPaletteAndRgbPngsDecode() throws Exception {
        // the JDK writer writes indexed images with a PLTE chunk
        assertRoundTrip(sample(BufferedImage.TYPE_BYTE_INDEXED), (image, out) -> ImageIO.write(image, "png", out));
        assertRoundTrip(sample(BufferedImage.TYPE_3BYTE_BGR), (image, out) -> ImageIO.write(image, "png", out));
    }

    private static void chunk(final DataOutputStream out, final String type, final byte[] data) throws IOException {
        final byte[] typed = (type + new String(data, StandardCharsets.ISO_8859_1)).getBytes(StandardCharsets.ISO_8859_1);
        final CRC32 crc = new CRC32();
        crc.update(typed);
        out.writeInt(data.length);
        out.write(typed);
        out.writeInt((int) crc.getValue());
    }

    @Test
    void sixteenBitGrayWithFilteredRowsKeepsItsSamples() throws Exception {
        // the JDK writer stores rows unfiltered, so the rows are filtered here: Sub, then Up, on bytes (bpp 2)
        final byte[] rows = {1, 0x10, 0x20, 1, 2, 1, 2, /**/ 2, 1, 1, 1, 1, 1, 1};
        final ByteArrayOutputStream deflated = new ByteArrayOutputStream();
        try (DeflaterOutputStream zip = new DeflaterOutputStream(deflated)) {
            zip.write(rows);
        }
        final ByteArrayOutputStream png = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(png);
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        chunk(out, "IHDR", new byte[]{0, 0, 0, 3, 0, 0, 0, 2, 16, 0, 0, 0, 0});
        chunk(out, "IDAT", deflated.toByteArray());
        chunk(out, "IEND", new byte[0]);
        final java.awt.image.Raster read = new PngDecoder().decode(png.toByteArray()).getRaster();
        final int[] samples = {0x1020, 0x1122, 0x1224, 0x1121, 0x1223, 0x1325};
        for (int i = 0; i < 6; i++) {
            assertEquals(samples[i], read.getSample(i % 3, i / 3, 0), "sample " + i);
        }
    }

    @Test
    void dataWithoutThePngSignatureIsRefused() {
        assertThrows(Exception.class, () -> new PngDecoder().decode("GIF89a not a png at all".getBytes()));
    }
}
