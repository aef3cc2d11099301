/*
 * Checks that every type-specific PixelReader returns the same packed ARGB value as the image's
 * own colour lookup, pixel by pixel. The test builds a 7x3 image of each BufferedImage type, fills
 * it from a fixed colour cycle and reads it back through the matching reader. It also reads a
 * sub-image, whose raster is shared with the larger image. The grey readers are checked against
 * the image drawn onto an ARGB image instead, because getRGB brightens grey samples and drawing
 * does not.
 */
package app.image.pixel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import image.decode.PixelReader;

import java.awt.image.BufferedImage;
import java.util.Map;
import java.util.function.Function;

import org.junit.jupiter.api.Test;

class PixelReaderTest {

    /**
     * The cycle mixes opaque, half-transparent and fully transparent colours, so readers of alpha
     * and premultiplied types must keep or rebuild the alpha channel.
     */
    private static final int[] COLOURS = {0xFF000000, 0xFFFFFFFF, 0xFF123456, 0x80FF8040, 0x00000000, 0xC0336699};

    private static BufferedImage image(final int type) {
        final BufferedImage image = new BufferedImage(7, 3, type);
        for (int y = 0; y < 3; y++) {
            for (int x = 0; x < 7; x++) {
                // The index walks the cycle two steps per row. For example, (1,1) takes COLOURS[3]
                // = 0x80FF8040 and (0,2) takes COLOURS[4], fully transparent.
                image.setRGB(x, y, COLOURS[(x + 2 * y) % COLOURS.length]);
            }
        }
        return image;
    }

    /**
     * The expected image is a separate argument so the grey test can compare against a drawn copy.
     * Hex strings make a failing colour readable in the message.
     */
    private static void assertReads(final BufferedImage image, final BufferedImage expected, final PixelReader reader) {
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                assertEquals(Integer.toHexString(expected.getRGB(x, y)), Integer.toHexString(reader.getPixel(x, y)),
                        "type " + image.getType() + " at " + x + "," + y);
            }
        }
    }

    @Test
    void eachReaderGivesWhatGetRgbGives() {
        // Maps each image type to the constructor of its reader. TYPE_CUSTOM stands for the
        // fallback DefaultPixelReader.
        final Map<Integer, Function<BufferedImage, PixelReader>> readers = Map.ofEntries(
                Map.entry(BufferedImage.TYPE_INT_RGB, IntRgbPixelReader::new),
                Map.entry(BufferedImage.TYPE_INT_ARGB, IntArgbPixelReader::new),
                Map.entry(BufferedImage.TYPE_INT_ARGB_PRE, IntArgbPrePixelReader::new),
                Map.entry(BufferedImage.TYPE_INT_BGR, IntBgrPixelReader::new),
                Map.entry(BufferedImage.TYPE_3BYTE_BGR, ThreeByteBgrPixelReader::new),
                Map.entry(BufferedImage.TYPE_4BYTE_ABGR, FourByteAbgrPixelReader::new),
                Map.entry(BufferedImage.TYPE_4BYTE_ABGR_PRE, FourByteAbgrPrePixelReader::new),
                Map.entry(BufferedImage.TYPE_USHORT_565_RGB, Ushort565RgbPixelReader::new),
                Map.entry(BufferedImage.TYPE_USHORT_555_RGB, Ushort555RgbPixelReader::new),
                Map.entry(BufferedImage.TYPE_BYTE_BINARY, ByteBinaryPixelReader::new),
                Map.entry(BufferedImage.TYPE_BYTE_INDEXED, ByteIndexedPixelReader::new),
                Map.entry(BufferedImage.TYPE_CUSTOM, DefaultPixelReader::new));
        for (final Map.Entry<Integer, Function<BufferedImage, PixelReader>> e : readers.entrySet()) {
            // A BufferedImage cannot be built with TYPE_CUSTOM, so the fallback reader is run over
            // an INT_ARGB image.
            final BufferedImage image = image(e.getKey() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_ARGB : e.getKey());
            // Comparing the image with itself means the reader must match getRGB after any
            // rounding that setRGB applied when storing into 565, 555, binary or indexed types.
            assertReads(image, image, e.getValue().apply(image));
            // a sub-image shares the larger raster: the readers must use its offset
            final BufferedImage sub = image.getSubimage(1, 1, image.getWidth() - 2, 2);
            assertReads(sub, sub, e.getValue().apply(sub));
        }
    }

    @Test
    void greyReadersGiveTheStoredGreyLikeDrawing() {
        // getRGB takes grey as linear and brightens it; drawing and the readers keep the sample
        for (final int type : new int[]{BufferedImage.TYPE_BYTE_GRAY, BufferedImage.TYPE_USHORT_GRAY}) {
            // The grey images stay black except for the two samples set below.
            final BufferedImage grey = new BufferedImage(7, 3, type);
            // Both types get a mid grey at (3,1): 0x80 in a byte sample, 0x8000 in a 16-bit
            // sample.
            grey.getRaster().setSample(3, 1, 0, type == BufferedImage.TYPE_BYTE_GRAY ? 0x80 : 0x8000);
            grey.getRaster().setSample(6, 2, 0, type == BufferedImage.TYPE_BYTE_GRAY ? 0xFF : 0xFFFF);
            // Drawing the grey image onto ARGB gives the reference colours, which keep the stored
            // grey level.
            final BufferedImage drawn = new BufferedImage(7, 3, BufferedImage.TYPE_INT_ARGB);
            drawn.createGraphics().drawImage(grey, 0, 0, null);
            final PixelReader reader = type == BufferedImage.TYPE_BYTE_GRAY
                    ? new ByteGrayPixelReader(grey) : new UshortGrayPixelReader(grey);
            assertReads(grey, drawn, reader);
            // For both types the mid sample must come back exactly as opaque 0x808080. This pins
            // the top 8 bits of 0x8000 to 0x80.
            assertEquals(0xFF808080, reader.getPixel(3, 1));
        }
    }
}
