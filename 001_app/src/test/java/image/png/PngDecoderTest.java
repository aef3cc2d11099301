package image.png;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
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
    void palettePngWithFilteredRowsDecodes() throws Exception {
        // the JDK writer filters rows adaptively and writes indexed images with a PLTE chunk
        assertRoundTrip(sample(BufferedImage.TYPE_BYTE_INDEXED), (image, out) -> ImageIO.write(image, "png", out));
        assertRoundTrip(sample(BufferedImage.TYPE_3BYTE_BGR), (image, out) -> ImageIO.write(image, "png", out));
    }

    @Test
    void dataWithoutThePngSignatureIsRefused() {
        assertThrows(Exception.class, () -> new PngDecoder().decode("GIF89a not a png at all".getBytes()));
    }
}
