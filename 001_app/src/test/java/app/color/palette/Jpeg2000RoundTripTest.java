/*
 * Round-trip tests for the JPEG 2000 writer and decoder: a seeded image is written with the
 * quality and format options, decoded again and compared channel by channel. Quality 100 must give
 * back every sample exactly, for JP2 files and for raw codestreams, and quality 75 must give a
 * smaller file within 12 levels per channel. One test rebuilds a JP2 file with 64-bit box lengths
 * to check how the reader parses boxes.
 */
package app.color.palette;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Random;

import org.jpedal.r.Jpeg2000Options;
import org.junit.jupiter.api.Test;

/**
 * JpegWriter writes a small image, Jpeg2000Decoder reads it back: 5/3 with RCT is exact, 9/7
 * with ICT stays close.
 */
class Jpeg2000RoundTripTest {

    private static BufferedImage image(final int type, final int w, final int h) {
        final BufferedImage img = new BufferedImage(w, h, type);
        // A fixed seed draws the same noise on every run, so the files and any failure repeat
        // exactly.
        final Random random = new Random(3);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                img.setRGB(x, y, (x * 6 + random.nextInt(16)) << 16 | (y * 7) << 8 | ((x + y) * 3 & 255));
            }
        }
        return img;
    }

    private static byte[] write(final BufferedImage img, final String quality, final String format) throws Exception {
        final Jpeg2000Options options = new Jpeg2000Options();
        options.setOption("quality", quality);
        options.setOption("format", format);
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        new JpegWriter(options).write(img, out);
        return out.toByteArray();
    }

    /**
     * Largest difference over the blue, green and red bytes of any pixel, with alpha ignored; b
     * must be at least as large as a.
     */
    private static int maxDifference(final BufferedImage a, final BufferedImage b) {
        int max = 0;
        for (int y = 0; y < a.getHeight(); y++) {
            for (int x = 0; x < a.getWidth(); x++) {
                final int p = a.getRGB(x, y);
                final int q = b.getRGB(x, y);
                for (int s = 0; s < 24; s += 8) {
                    max = Math.max(max, Math.abs((p >> s & 255) - (q >> s & 255)));
                }
            }
        }
        return max;
    }

    @Test
    void losslessRgbInJp2IsExact() throws Exception {
        final BufferedImage img = image(BufferedImage.TYPE_INT_RGB, 70, 45);
        final byte[] data = write(img, "100", "jp2");
        // Bytes 4 to 7 are the type of the first box, read as a big-endian integer.
        assertEquals(0x6A502020, (data[4] & 255) << 24 | (data[5] & 255) << 16 | (data[6] & 255) << 8 | data[7] & 255);
        // the image header box (after the 12-byte signature, 20-byte file type and 8-byte jp2h and ihdr headers) gives height, then width
        assertEquals(45, data[51]);
        // Only the low byte of each 4-byte field is checked, which is enough as 45 and 70 fit in
        // it; the width field sits four bytes after the height.
        assertEquals(70, data[55]);
        final BufferedImage back = new Jpeg2000Decoder().decode(data);
        assertEquals(70, back.getWidth());
        assertEquals(45, back.getHeight());
        assertEquals(0, maxDifference(img, back));
    }

    @Test
    void boxesWithExtendedLengthAreRead() throws Exception {
        final BufferedImage img = image(BufferedImage.TYPE_INT_RGB, 70, 45);
        final byte[] data = write(img, "100", "jp2");
        // an XML box put before the codestream box (at 62), both written with length 1 and a 64-bit length
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);
        // The first 62 bytes, everything before the codestream box, are kept as written.
        out.write(data, 0, 62);
        out.write(new byte[] {0, 0, 0, 1, 'x', 'm', 'l', ' '});
        // Length 20 counts the 4-byte length field, the 4-byte type, the 8-byte extended length
        // and the four payload bytes.
        out.writeLong(20);
        out.write(new byte[] {'<', 'a', '/', '>'});
        out.write(new byte[] {0, 0, 0, 1, 'j', 'p', '2', 'c'});
        // The original box had its 8-byte header at 62 to 69, so its payload of data.length - 70
        // bytes plus the new 16-byte header gives data.length - 62 + 8.
        out.writeLong(data.length - 62 + 8);
        out.write(data, 70, data.length - 70);
        assertEquals(0, maxDifference(img, new Jpeg2000Decoder().decode(bytes.toByteArray())));
    }

    @Test
    void losslessGrayCodestreamIsExact() throws Exception {
        final BufferedImage img = new BufferedImage(130, 66, BufferedImage.TYPE_BYTE_GRAY);
        final byte[] pixels = ((DataBufferByte) img.getRaster().getDataBuffer()).getData();
        new Random(5).nextBytes(pixels);
        final byte[] data = write(img, "100", "j2k");
        // A raw codestream starts with the start-of-codestream marker, with no JP2 boxes around
        // it.
        assertEquals(0xFF4F, (data[0] & 255) << 8 | data[1] & 255);
        final BufferedImage back = new Jpeg2000Decoder().decode(data);
        final byte[] decoded = ((DataBufferByte) back.getRaster().getDataBuffer()).getData();
        // The decoded gray raster must have the same byte layout as the source, so the samples
        // match index by index.
        for (int i = 0; i < pixels.length; i++) {
            assertEquals(pixels[i], decoded[i], "sample " + i);
        }
    }

    @Test
    void lossyRgbStaysClose() throws Exception {
        final BufferedImage img = image(BufferedImage.TYPE_INT_RGB, 64, 40);
        final byte[] lossless = write(img, "100", "j2k");
        final byte[] lossy = write(img, "75", "j2k");
        // Quality 75 must actually drop data, not just write a lossless stream again.
        assertTrue(lossy.length < lossless.length);
        final BufferedImage back = new Jpeg2000Decoder().decode(lossy);
        assertTrue(maxDifference(img, back) <= 12, "difference " + maxDifference(img, back));
    }
}
