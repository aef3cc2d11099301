/*
 * Checks PngDecoder against PNGs from several sources: PngDecoder2's writer, the JDK PNG writer
 * and a hand-built stream. Each case decodes the bytes and compares every pixel with the source
 * image's getRGB, or, for 16-bit grey, the raw samples. The cases cover palettes with unused bit
 * depth, 16-bit grey with alpha, Adam7 interlacing, the Sub and Up filters, and refusal of data
 * without the PNG signature.
 */
package image.png;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.junit.jupiter.api.Test;

class PngDecoderTest {

    /**
     * Lets both an encoder method reference and ImageIO lambdas, which may throw IOException, feed
     * assertRoundTrip.
     */
    private interface Writer {
        void write(BufferedImage image, OutputStream out) throws IOException;
    }

    /**
     * Expected values come from the source's getRGB, so any rounding setRGB applied counts as the
     * truth.
     */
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
                // Alpha falls from 255 to 55 across x. Red is x * 28, green is y * 50 and blue is
                // x * y * 5, all within a byte for the 9x6 size.
                image.setRGB(x, y, (255 - x * 25) << 24 | (x * 28) << 16 | (y * 50) << 8 | (x * y * 5));
            }
        }
        return image;
    }

    @Test
    void pngEncoderOutputDecodesToTheSamePixels() throws Exception {
        for (final int type : new int[]{BufferedImage.TYPE_BYTE_GRAY, BufferedImage.TYPE_INT_RGB, BufferedImage.TYPE_INT_ARGB}) {
            // Grey and RGB samples lose the alpha that setRGB was given, so only ARGB tests alpha.
            assertRoundTrip(sample(type), new PngDecoder2()::write);
        }
    }

    @Test
    void jdkWrittenPaletteAndRgbPngsDecode() throws Exception {
        // the JDK writer writes indexed images with a PLTE chunk
        assertRoundTrip(sample(BufferedImage.TYPE_BYTE_INDEXED), (image, out) -> ImageIO.write(image, "png", out));
        // 3BYTE_BGR checks that byte order in the source does not change the decoded colours.
        assertRoundTrip(sample(BufferedImage.TYPE_3BYTE_BGR), (image, out) -> ImageIO.write(image, "png", out));
    }

    /** a packed palette image of three colours, fewer than the bit depth allows */
    private static BufferedImage threeColours(final int bits) {
        // The levels serve as red and green while blue stays zero, giving black, 0x808000 and
        // 0xFFFF00.
        final byte[] levels = {0, (byte) 128, (byte) 255};
        final BufferedImage image = new BufferedImage(new IndexColorModel(bits, 3, levels, levels, new byte[3]),
                Raster.createPackedRaster(DataBuffer.TYPE_BYTE, 9, 6, 1, bits, null), false, null);
        for (int y = 0; y < 6; y++) {
            for (int x = 0; x < 9; x++) {
                // The diagonal pattern (x + y) % 3 uses all three palette entries in every row.
                image.getRaster().setSample(x, y, 0, (x + y) % 3);
            }
        }
        return image;
    }

    @Test
    void jdkWrittenFourBitPaletteOfThreeColoursAndSixteenBitGrayAlphaDecode() throws Exception {
        // Four bits per index but only three palette entries, so the decoder must not expect 16.
        assertRoundTrip(threeColours(4), (image, out) -> ImageIO.write(image, "png", out));
        // Grey with a non-premultiplied alpha, 16 bits per sample.
        final ComponentColorModel grayAlpha = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_GRAY),
                true, false, Transparency.TRANSLUCENT, DataBuffer.TYPE_USHORT);
        final BufferedImage gray = new BufferedImage(grayAlpha, grayAlpha.createCompatibleWritableRaster(9, 6), false, null);
        for (int y = 0; y < 6; y++) {
            for (int x = 0; x < 9; x++) {
                // Grey runs up to 8 * 7000 + 5 * 300 = 57500, inside 16 bits. Alpha is fully
                // opaque.
                gray.getRaster().setPixel(x, y, new int[]{x * 7000 + y * 300, 65535});
            }
        }
        assertRoundTrip(gray, (image, out) -> ImageIO.write(image, "png", out));
    }

    @Test
    void jdkWrittenInterlacedPngsDecode() throws Exception {
        // MODE_DEFAULT progressive mode makes the JDK PNG writer interlace with Adam7.
        final Writer interlaced = (image, out) -> {
            final ImageWriter writer = ImageIO.getImageWritersByFormatName("png").next();
            final ImageWriteParam param = writer.getDefaultWriteParam();
            param.setProgressiveMode(ImageWriteParam.MODE_DEFAULT);
            // Closing the stream flushes what the writer produced into out before the decode.
            try (ImageOutputStream stream = ImageIO.createImageOutputStream(out)) {
                writer.setOutput(stream);
                writer.write(null, new IIOImage(image, null, null), param);
            }
        };
        // each pass filters its first row against zeros
        assertRoundTrip(threeColours(2), interlaced);
        // one row tall: the passes that start below it hold no rows
        assertRoundTrip(sample(BufferedImage.TYPE_3BYTE_BGR).getSubimage(0, 0, 9, 1), interlaced);
    }

    /**
     * Writes one chunk: length, type and data, then a CRC over type and data. ISO-8859-1 maps each
     * byte to one char and back, so binary data survives the string join.
     */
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
        // IHDR: width 3, height 2, depth 16, colour type 0 (grey), then no interlace.
        chunk(out, "IHDR", new byte[]{0, 0, 0, 3, 0, 0, 0, 2, 16, 0, 0, 0, 0});
        chunk(out, "IDAT", deflated.toByteArray());
        chunk(out, "IEND", new byte[0]);
        // Raw raster samples are read so the 16-bit values are checked without reduction to 8
        // bits.
        final java.awt.image.Raster read = new PngDecoder().decode(png.toByteArray()).getRaster();
        final int[] samples = {0x1020, 0x1122, 0x1224, 0x1121, 0x1223, 0x1325};
        for (int i = 0; i < 6; i++) {
            assertEquals(samples[i], read.getSample(i % 3, i / 3, 0), "sample " + i);
        }
    }

    @Test
    void dataWithoutThePngSignatureIsRefused() {
        // A GIF header in place of the PNG signature must be refused.
        assertThrows(Exception.class, () -> new PngDecoder().decode("GIF89a not a png at all".getBytes()));
    }
}
