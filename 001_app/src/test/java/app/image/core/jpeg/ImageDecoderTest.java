/*
 * Compares ImageDecoder and DctFilter with the JDK's JPEG support. Test pictures are encoded by
 * the JDK writer at quality 0.9, baseline or progressive, and each decode must match ImageIO.read
 * with a mean difference below 1 and a largest difference below 12 per channel. Further tests
 * check that DctFilter gives interleaved RGB, or YCbCr when the colour transform is off. They also
 * check that data which is not JPEG, or which uses the lossless process, is refused, and that a
 * four-component file gives the raw samples the JDK raster reader gives.
 */
package app.image.core.jpeg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.image.codec3.IndexedParams;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

import org.jpedal.codec.DctCoder;
import org.jpedal.dct.DctFilter;
import org.junit.jupiter.api.Test;

class ImageDecoderTest {

    /** a 37 x 29 picture (not a whole number of blocks or MCUs) with smooth and sharp parts */
    private static BufferedImage picture(final int type) {
        final BufferedImage image = new BufferedImage(37, 29, type);
        // Red grows by 7 per column and green by 8 per row, both staying below 256, while blue
        // flips between 40 and 220 over 6-pixel squares to add sharp edges.
        for (int y = 0; y < 29; y++) {
            for (int x = 0; x < 37; x++) {
                final int r = x * 7;
                final int g = y * 8;
                final int b = (x / 6 + y / 6) % 2 == 0 ? 40 : 220;
                image.setRGB(x, y, r << 16 | g << 8 | b);
            }
        }
        return image;
    }

    private static byte[] jpeg(final BufferedImage image, final boolean progressive) throws IOException {
        final ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        final ImageWriteParam param = writer.getDefaultWriteParam();
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        param.setCompressionQuality(0.9f);
        // Progressive output uses the writer's default progression; without it the file is
        // baseline.
        if (progressive) {
            param.setProgressiveMode(ImageWriteParam.MODE_DEFAULT);
        }
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (MemoryCacheImageOutputStream out = new MemoryCacheImageOutputStream(bytes)) {
            writer.setOutput(out);
            writer.write(null, new IIOImage(image, null, null), param);
        }
        writer.dispose();
        return bytes.toByteArray();
    }

    /** mean and largest difference per sample between our decode and the JDK's */
    private static void assertClose(final byte[] data, final BufferedImage decoded) throws IOException {
        // The JDK decode is the reference, so small rounding differences from it are allowed.
        final BufferedImage expected = ImageIO.read(new ByteArrayInputStream(data));
        assertEquals(expected.getWidth(), decoded.getWidth());
        assertEquals(expected.getHeight(), decoded.getHeight());
        long total = 0;
        int worst = 0;
        for (int y = 0; y < expected.getHeight(); y++) {
            for (int x = 0; x < expected.getWidth(); x++) {
                final int a = expected.getRGB(x, y);
                final int b = decoded.getRGB(x, y);
                for (int shift = 0; shift < 24; shift += 8) {
                    final int d = Math.abs((a >> shift & 255) - (b >> shift & 255));
                    total += d;
                    worst = Math.max(worst, d);
                }
            }
        }
        // The mean is taken over the three channels of every pixel.
        final double mean = total / (3.0 * expected.getWidth() * expected.getHeight());
        assertTrue(mean < 1, "mean difference " + mean);
        assertTrue(worst < 12, "largest difference " + worst);
    }

    @Test
    void baselineAndProgressiveColourMatchTheJdkDecoder() throws Exception {
        for (final boolean progressive : new boolean[]{false, true}) {
            final byte[] data = jpeg(picture(BufferedImage.TYPE_INT_RGB), progressive);
            assertClose(data, new ImageDecoder().decode(data));
        }
    }

    @Test
    void baselineAndProgressiveGrayMatchTheJdkDecoder() throws Exception {
        for (final boolean progressive : new boolean[]{false, true}) {
            final byte[] data = jpeg(picture(BufferedImage.TYPE_BYTE_GRAY), progressive);
            final BufferedImage decoded = new ImageDecoder().decode(data);
            // A gray JPEG must decode to a single-band byte image, not be widened to RGB.
            assertEquals(BufferedImage.TYPE_BYTE_GRAY, decoded.getType());
            assertClose(data, decoded);
        }
    }

    @Test
    void dctFilterGivesInterleavedRgbOrRawSamples() throws Exception {
        final BufferedImage image = picture(BufferedImage.TYPE_INT_RGB);
        final byte[] data = jpeg(image, false);
        final byte[] rgb = new DctFilter(new IndexedParams()).transformBytes(data);
        // Three bytes per pixel with no row padding: 37 * 29 * 3 = 3219.
        assertEquals(37 * 29 * 3, rgb.length);
        // pixel (33, 2): red 231, green 16, blue 220
        final int p = (2 * 37 + 33) * 3;
        assertTrue(Math.abs((rgb[p] & 255) - 231) < 12 && Math.abs((rgb[p + 1] & 255) - 16) < 12
                && Math.abs((rgb[p + 2] & 255) - 220) < 12, (rgb[p] & 255) + " " + (rgb[p + 1] & 255) + " " + (rgb[p + 2] & 255));
        // /ColorTransform 0 keeps YCbCr: luma of that pixel is about 104
        final byte[] ycc = new DctFilter(new IndexedParams(0)).transformBytes(data);
        // 0.299 * 231 + 0.587 * 16 + 0.114 * 220 comes to about 103.5.
        assertTrue(Math.abs((ycc[p] & 255) - 104) < 12, "luma " + (ycc[p] & 255));
    }

    @Test
    void rejectsWhatIsNotABaselineOrProgressiveJpeg() {
        final Exception notJpeg = org.junit.jupiter.api.Assertions.assertThrows(Exception.class,
                () -> new ImageDecoder().decode(new byte[]{1, 2, 3, 4, 5}));
        // Five arbitrary bytes fail the check for the JPEG start marker.
        assertTrue(notJpeg.getMessage().contains("Not a JPEG"));
        // SOI then a lossless (SOF3) frame header
        final byte[] lossless = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xC3, 0, 11, 8, 0, 1, 0, 1, 1, 1, 0x11, 0};
        final Exception process = org.junit.jupiter.api.Assertions.assertThrows(Exception.class,
                () -> new ImageDecoder().decode(lossless));
        // A recognised but unsupported frame type gives its own message, not the one for data that
        // is not JPEG.
        assertTrue(process.getMessage().contains("not supported"));
    }

    @Test
    void fourComponentAdobeJpegGivesTheSamplesTheJdkReads() throws Exception {
        // a CMYK raster written by the JDK as an Adobe JPEG: left half cyan, right half magenta
        final WritableRaster raster = Raster.createInterleavedRaster(DataBuffer.TYPE_BYTE, 16, 8, 4, null);
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 16; x++) {
                raster.setPixel(x, y, x < 8 ? new int[]{255, 0, 0, 0} : new int[]{0, 255, 0, 0});
            }
        }
        final ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (MemoryCacheImageOutputStream out = new MemoryCacheImageOutputStream(bytes)) {
            writer.setOutput(out);
            writer.write(null, new IIOImage(raster, null, null), writer.getDefaultWriteParam());
        }
        writer.dispose();
        final byte[] data = bytes.toByteArray();
        final ImageReader reader = ImageIO.getImageReadersByFormatName("jpeg").next();
        reader.setInput(ImageIO.createImageInputStream(new ByteArrayInputStream(data)));
        // readRaster returns the samples as stored, without colour conversion, which is what
        // decode with a DctCoder is compared to.
        final Raster expected = reader.readRaster(0, null);
        reader.dispose();

        final byte[] samples = new ImageDecoder().decode(data, -1, new DctCoder());
        // Samples come back interleaved, four per pixel: 16 * 8 * 4 = 512 bytes.
        assertEquals(16 * 8 * 4, samples.length);
        final int[] pixel = new int[4];
        // Columns 3 and 12 lie well inside each half, away from the edge at x = 8; index (4 * 16 +
        // x) * 4 + c reads row 4, with a tolerance of 6.
        for (final int x : new int[]{3, 12}) {
            expected.getPixel(x, 4, pixel);
            for (int c = 0; c < 4; c++) {
                assertEquals(pixel[c], samples[(4 * 16 + x) * 4 + c] & 255, 6, "x " + x + " component " + c);
            }
        }
    }
}
