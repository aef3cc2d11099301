/*
 * Checks ImageDecoder.decode on image dictionaries parsed from text plus raw sample bytes,
 * comparing the ARGB pixels it returns. The cases run from plain samples of 1 to 16 bits through
 * /Decode, Indexed and stencil images, colour-key masks and downsampling. They then move to
 * compressed data: CCITT fax strips cut out of TIFF files the JDK writes, a JBIG2 stream assembled
 * segment by segment around such a strip, and a JPEG 2000 file. Each decoder gets a TextMatrix
 * whose fill colour paints stencils and whose CTM sets the size used for downsampling.
 */
package org.jpedal.render.image;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;
import java.nio.charset.StandardCharsets;

import org.jpedal.codec.DecoderBase;
import org.jpedal.objects.TextMatrix;
import org.jpedal.pdf.objects.PdfObject;
import org.jpedal.render.ImageSettings;
import org.jpedal.render.ImageTarget;
import org.junit.jupiter.api.Test;

class ImageDecoderTest {

    /** an image dictionary read from its text */
    private static PdfObject dictionary(final String text) {
        // The dictionary is parsed from the text given as unresolved data, starting at offset 0,
        // when readObject is called.
        final PdfObject image = new PdfObject("1 0 R");
        image.setUnresolvedData(text.getBytes(StandardCharsets.ISO_8859_1), 0);
        new DecoderBase(null).readObject(image);
        return image;
    }

    private static int[] pixels(final BufferedImage image) {
        // Row by row, left to right, as ARGB ints, so for a 2 x 2 image the top row comes first.
        return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
    }

    @Test
    void samplesOfEveryDepthGoThroughDecodeAndTheColourSpace() {
        final ImageDecoder p = new ImageDecoder(0, null, null, new TextMatrix(), null, null, null);
        // 1-bit gray inverted by /Decode: bits 0 1 1 0 give white black black white
        assertArrayEquals(new int[]{0xffffffff, 0xff000000, 0xff000000, 0xffffffff},
                pixels(p.decode(dictionary("<< /Width 4 /Height 1 /BitsPerComponent 1 /ColorSpace /DeviceGray /Decode [1 0] >>"), null, new byte[]{0x60}, null)));
        // 2-bit gray 0..3, and 4-bit gray with /Decode [0 0.5]
        assertArrayEquals(new int[]{0xff000000, 0xff555555, 0xffaaaaaa, 0xffffffff},
                pixels(p.decode(dictionary("<< /Width 4 /Height 1 /BitsPerComponent 2 /ColorSpace /DeviceGray >>"), null, new byte[]{0x1b}, null)));
        // 0x0f holds samples 0 and 15; /Decode [0 0.5] maps 15 to 0.5, which gives 0x80.
        assertArrayEquals(new int[]{0xff000000, 0xff808080},
                pixels(p.decode(dictionary("<< /Width 2 /Height 1 /BitsPerComponent 4 /ColorSpace /DeviceGray /Decode [0 0.5] >>"), null, new byte[]{0x0f}, null)));
        // 8-bit gray rows of an odd width, and 8-bit RGB
        assertArrayEquals(new int[]{0xff101010, 0xff808080, 0xffffffff, 0xff000000},
                pixels(p.decode(dictionary("<< /Width 2 /Height 2 /BitsPerComponent 8 /ColorSpace /DeviceGray >>"), null, new byte[]{0x10, (byte) 0x80, (byte) 0xff, 0}, null)));
        // The second pixel is red 0, green 0xff, blue 0x80.
        assertArrayEquals(new int[]{0xffff0000, 0xff00ff80},
                pixels(p.decode(dictionary("<< /Width 2 /Height 1 /BitsPerComponent 8 /ColorSpace /DeviceRGB >>"), null, new byte[]{(byte) 0xff, 0, 0, 0, (byte) 0xff, (byte) 0x80}, null)));
        // 16-bit RGB keeps the high byte; /Decode [1 0 0 1 0 1] inverts red
        assertArrayEquals(new int[]{0xff00ff00},
                pixels(p.decode(dictionary("<< /Width 1 /Height 1 /BitsPerComponent 16 /ColorSpace /DeviceRGB /Decode [1 0 0 1 0 1] >>"), null, new byte[]{(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, 0, 0}, null)));
        // 2-bit Indexed: /Decode maps to indices, [3 0] reverses them
        assertArrayEquals(new int[]{0xff0000ff, 0xffff0000},
                pixels(p.decode(dictionary("<< /Width 2 /Height 1 /BitsPerComponent 2 /ColorSpace [/Indexed /DeviceRGB 3 <ff0000 00ff00 808080 0000ff>] /Decode [3 0] >>"), null, new byte[]{0x30}, null)));
        // no data, or a filter not decoded here, gives no image
        assertNull(p.decode(dictionary("<< /Width 2 /Height 1 >>"), null, null, null));
        assertNull(p.decode(dictionary("<< /Width 2 /Height 1 /Filter /JPXDecode >>"), null, new byte[4], null));
    }

    /**
     * The failure message lists the actual values; JUnit evaluates the supplier only when the
     * assertion fails.
     */
    private static void assertArrayEquals(final int[] expected, final int[] actual) {
        org.junit.jupiter.api.Assertions.assertArrayEquals(expected, actual,
                () -> java.util.Arrays.toString(actual).replaceAll("(-?\\d+)", "$1"));
    }

    @Test
    void stencilPaintsTheFillColourAndColourKeyMasksOut() {
        final TextMatrix gs = new TextMatrix();
        // The stencil cases below expect this green as the painted colour.
        gs.fillColor.setRGB(0x00ff00);
        final ImageDecoder p = new ImageDecoder(0, null, null, gs, null, null, null);
        // /ImageMask: 0 paints, 1 leaves the page; /Decode [1 0] swaps them
        assertArrayEquals(new int[]{0xff00ff00, 0, 0xff00ff00},
                pixels(p.decode(dictionary("<< /Width 3 /Height 1 /ImageMask true >>"), null, new byte[]{0x40}, null)));
        assertArrayEquals(new int[]{0, 0xff00ff00, 0},
                pixels(p.decode(dictionary("<< /Width 3 /Height 1 /ImageMask true /Decode [1 0] >>"), null, new byte[]{0x40}, null)));
        // /Mask [0 15]: gray samples 0..15 are not painted
        assertArrayEquals(new int[]{0, 0xffffffff},
                pixels(p.decode(dictionary("<< /Width 2 /Height 1 /BitsPerComponent 8 /ColorSpace /DeviceGray /Mask [0 15] >>"), null, new byte[]{10, (byte) 0xff}, null)));
    }


    @Test
    void downsamplingSettingsShrinkImagesToTwiceTheirSizeOnThePage() {
        final TextMatrix gs = new TextMatrix();
        gs.ctm = new float[][]{{20, 0, 0}, {0, 10, 0}, {0, 0, 1}};
        final PdfObject image = dictionary("<< /Width 200 /Height 100 /BitsPerComponent 8 /ColorSpace /DeviceGray >>");
        final ImageDecoder decoder = new ImageDecoder(0, null, null, gs, null, null, null);
        // Without an image target all 200 x 100 samples are kept; 20000 bytes is one byte per
        // sample.
        assertEquals(200, decoder.decode(image, null, new byte[20000], null).getWidth());
        decoder.setImageTarget(new ImageTarget(null, gs, 0));
        decoder.setImageSettings(new ImageSettings(1, true));
        // shown 20 x 10 at scaling 1: reduced by 5, the smaller of 200 / 40 and 100 / 20
        final BufferedImage shown = decoder.decode(image, null, new byte[20000], null);
        // 200 / 5 = 40 and 100 / 5 = 20, twice the 20 x 10 the CTM gives the image on the page.
        assertEquals(40, shown.getWidth());
        assertEquals(20, shown.getHeight());
    }

    /** the strip of a one-strip TIFF written by the JDK with the given compression */
    private static byte[] faxStrip(final BufferedImage image, final String compression) throws Exception {
        final ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
        final ImageWriteParam param = writer.getDefaultWriteParam();
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        param.setCompressionType(compression);
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (MemoryCacheImageOutputStream out = new MemoryCacheImageOutputStream(bytes)) {
            writer.setOutput(out);
            writer.write(null, new IIOImage(image, null, null), param);
        }
        final ByteBuffer tiff = ByteBuffer.wrap(bytes.toByteArray());
        // A TIFF starts with II for little-endian or MM for big-endian, and the offset of the
        // first IFD is the 32-bit value at byte 4.
        tiff.order(tiff.get(0) == 'I' ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
        final int ifd = tiff.getInt(4);
        int offset = 0;
        int length = 0;
        // Each IFD entry is 12 bytes after the 2-byte entry count: tag, field type, count, then
        // the value; type 3 (SHORT) keeps its value in the first two bytes of the value field,
        // read unsigned, and other types are read as 32 bits.
        for (int i = 0; i < tiff.getShort(ifd); i++) {
            final int entry = ifd + 2 + i * 12;
            final int value = tiff.getShort(entry + 2) == 3 ? tiff.getShort(entry + 8) & 0xffff : tiff.getInt(entry + 8);
            // Tag 273 is StripOffsets and 279 is StripByteCounts; with one strip each holds a
            // single value, so offset and length bound the whole compressed image.
            if (tiff.getShort(entry) == 273) {
                offset = value;
            } else if (tiff.getShort(entry) == 279) {
                length = value;
            }
        }
        // Only the compressed bytes are returned, without the TIFF header, as a PDF filter
        // receives them.
        return Arrays.copyOfRange(tiff.array(), offset, offset + length);
    }

    /** black left half, white right half, on 16 x 4 pixels; samples of 1 are black, as in fax data */
    private static BufferedImage halfBlack() {
        // Palette index 0 is white and 1 is black, so setting sample 1 in columns 0..7 blackens
        // the left half.
        final byte[] levels = {(byte) 255, 0};
        final BufferedImage image = new BufferedImage(16, 4, BufferedImage.TYPE_BYTE_BINARY,
                new IndexColorModel(1, 2, levels, levels, levels));
        for (int y = 0; y < 4; y++) {
            for (int x = 0; x < 8; x++) {
                image.getRaster().setSample(x, y, 0, 1);
            }
        }
        return image;
    }

    @Test
    void ccittFaxGroup3And4DecodeWithBlackIs1() throws Exception {
        final BufferedImage image = halfBlack();
        final ImageDecoder decoder = new ImageDecoder(0, null, null, new TextMatrix(), null, null, null);
        // In CCITTFaxDecode parameters K is negative for Group 4 and positive for mixed Group 3
        // coding; the loop pairs each value with the JDK compression of the same group.
        for (final String[] fax : new String[][]{{"CCITT T.6", "-1"}, {"CCITT T.4", "1"}}) {
            final byte[] data = faxStrip(image, fax[0]);
            BufferedImage decoded = decoder.decode(dictionary("<< /Width 16 /Height 4 /BitsPerComponent 1 /ColorSpace /DeviceGray"
                    + " /Filter /CCITTFaxDecode /DecodeParms << /K " + fax[1] + " /Columns 16 >> >>"), null, data, null);
            // With BlackIs1 left false, black runs decode to 0 samples, which DeviceGray shows
            // black: column 2 is in the black half and column 12 in the white half.
            assertEquals(0xff000000, decoded.getRGB(2, 1), fax[0]);
            assertEquals(0xffffffff, decoded.getRGB(12, 3), fax[0]);
            // /CCF is the abbreviated filter name; BlackIs1 true turns the same black run into 1
            // samples, so pixel (2, 1) now shows white.
            decoded = decoder.decode(dictionary("<< /Width 16 /Height 4 /BitsPerComponent 1 /ColorSpace /DeviceGray"
                    + " /Filter /CCF /DecodeParms << /K " + fax[1] + " /Columns 16 /BlackIs1 true >> >>"), null, data, null);
            assertEquals(0xffffffff, decoded.getRGB(2, 1), fax[0]);
        }
    }

    private static void segment(final ByteArrayOutputStream out, final int number, final int type, final byte[] data) {
        // An 11-byte JBIG2 segment header: the 4-byte segment number, a flags byte that carries
        // the type, a byte of 0 for no referred-to segments, page association 1, and the 4-byte
        // data length.
        final ByteBuffer header = ByteBuffer.allocate(11);
        header.putInt(number).put((byte) type).put((byte) 0).put((byte) 1).putInt(data.length);
        out.writeBytes(header.array());
        out.writeBytes(data);
    }

    @Test
    void jbig2GenericRegionIsDecoded() throws Exception {
        // page information, an immediate generic region coded with MMR (Group 4), end of page
        final ByteArrayOutputStream jbig2 = new ByteArrayOutputStream();
        // Page information: width 16 and height 4, then 11 zero bytes for resolution, flags and
        // striping.
        segment(jbig2, 0, 48, ByteBuffer.allocate(19).putInt(16).putInt(4).array());
        final byte[] mmr = faxStrip(halfBlack(), "CCITT T.6");
        // Region segment information of 17 bytes (width 16, height 4, x 0, y 0, flags 0) is
        // followed by the generic region flags byte 1, which selects MMR, so the Group 4 strip
        // comes next with no template data.
        segment(jbig2, 1, 38, ByteBuffer.allocate(18 + mmr.length).putInt(16).putInt(4).putInt(0).putInt(0)
                .put((byte) 0).put((byte) 1).put(mmr).array());
        segment(jbig2, 2, 49, new byte[0]);
        final BufferedImage decoded = new ImageDecoder(0, null, null, new TextMatrix(), null, null, null).decode(
                dictionary("<< /Width 16 /Height 4 /BitsPerComponent 1 /ColorSpace /DeviceGray /Filter /JBIG2Decode >>"),
                null, jbig2.toByteArray(), null);
        // (3, 2) lies in the black left half and (9, 0) in the white right half, so the region was
        // placed at the page origin.
        assertEquals(0xff000000, decoded.getRGB(3, 2));
        assertEquals(0xffffffff, decoded.getRGB(9, 0));
    }

    @Test
    void jpxImageTakesItsColourSpaceFromItsComponents() throws Exception {
        // The left four columns are red and the right four blue.
        final BufferedImage image = new BufferedImage(8, 4, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 4; y++) {
            for (int x = 0; x < 8; x++) {
                image.setRGB(x, y, x < 4 ? 0xff0000 : 0x0000ff);
            }
        }
        final org.jpedal.r.Jpeg2000Options options = new org.jpedal.r.Jpeg2000Options();
        options.setOption("quality", "100");
        // jp2 writes the JP2 file format, whose header boxes describe the components, rather than
        // a bare codestream.
        options.setOption("format", "jp2");
        final ByteArrayOutputStream jp2 = new ByteArrayOutputStream();
        new app.color.palette.JpegWriter(options).write(image, jp2);
        final BufferedImage decoded = new ImageDecoder(0, null, null, new TextMatrix(), null, null, null).decode(
                dictionary("<< /Width 8 /Height 4 /Filter /JPXDecode >>"), null, jp2.toByteArray(), null);
        assertEquals(0xffff0000, decoded.getRGB(1, 1));
        assertEquals(0xff0000ff, decoded.getRGB(6, 3));
    }
}
