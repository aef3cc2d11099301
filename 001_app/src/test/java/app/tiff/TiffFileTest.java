/*
 * Checks that TiffFile.read lists the image file directories and decodes JPEG thumbnails. The
 * first test writes a 12x7 image with TiffEncoder and reads it both bare and after a 10-byte Exif
 * prefix. Both must give one big-endian directory and no thumbnails, and a header not at offset 0
 * must be refused. The second builds a little-endian file by hand whose second directory points at
 * a JPEG, which must be decoded as a thumbnail.
 */
package app.tiff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.tiff.codec.TiffEncoder;
import app.tiff.exif.IfdEntry;
import image.jpeg.JpegDecoder;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.jupiter.api.Test;

class TiffFileTest {

    @Test
    void readsTheDirectoryOfAWrittenTiffBareOrBehindAnExifHeader() throws Exception {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        new TiffEncoder().write(new BufferedImage(12, 7, BufferedImage.TYPE_INT_RGB), out);
        final byte[] tiff = out.toByteArray();
        // The copy puts four zero bytes and "Exif\0\0" before the TIFF bytes, which then start at
        // offset 10.
        final byte[] exif = new byte[tiff.length + 10];
        System.arraycopy("\0\0\0\0Exif\0\0".getBytes(), 0, exif, 0, 10);
        System.arraycopy(tiff, 0, exif, 10, tiff.length);
        // Both arrays hold the same TIFF, so every assertion below must hold for either.
        for (final byte[] data : new byte[][]{tiff, exif}) {
            final TiffFile file = TiffFile.read(data);
            assertEquals(1, file.getDirectories().size());
            final IfdEntry entry = (IfdEntry) file.getDirectories().get(0);
            assertEquals(12, entry.imageWidth);
            assertEquals(7, entry.imageHeight);
            // Compression 8 is the value TiffEncoder's default output must record.
            assertEquals(8, entry.compression);
            // The writer's output is big-endian ("MM").
            assertFalse(entry.littleEndian);
            assertTrue(file.getThumbnails().isEmpty());
        }
        // "MM" and 42 appear at offset 4 with no Exif marker before them, so the read must fail
        // with an IOException.
        assertThrows(IOException.class, () -> TiffFile.read(new byte[]{0, 0, 0, 100, 'M', 'M', 0, 42}));
    }

    @Test
    void jpegThumbnailOfTheSecondDirectoryIsDecoded() throws Exception {
        final ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // Writes an 8x5 JPEG to be embedded as the thumbnail.
        new JpegDecoder().write(new BufferedImage(8, 5, BufferedImage.TYPE_INT_RGB), jpeg);
        // little-endian: IFD0 at 8 with one entry, IFD1 at 26 with compression 6 and the JPEG at 68
        final ByteBuffer b = ByteBuffer.allocate(68 + jpeg.size()).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) 'I').put((byte) 'I').putShort((short) 42).putInt(8);
        // One entry, Orientation (tag 274, SHORT) = 1. The next-IFD offset 26 links to IFD1.
        b.putShort((short) 1).putShort((short) 274).putShort((short) 3).putInt(1).putInt(1).putInt(26);
        b.putShort((short) 3);
        // Compression (259) = 6 marks IFD1's data as JPEG.
        b.putShort((short) 259).putShort((short) 3).putInt(1).putInt(6);
        // JPEGInterchangeFormat (513, LONG) gives the JPEG's offset, and 514 below gives its
        // length.
        b.putShort((short) 513).putShort((short) 4).putInt(1).putInt(68);
        b.putShort((short) 514).putShort((short) 4).putInt(1).putInt(jpeg.size());
        // A next offset of 0 ends the chain.
        b.putInt(0).put(jpeg.toByteArray());
        final TiffFile file = TiffFile.read(b.array());
        assertEquals(2, file.getDirectories().size());
        assertTrue(((IfdEntry) file.getDirectories().get(1)).littleEndian);
        assertEquals(1, file.getThumbnails().size());
        // The thumbnail's width of 8 shows the embedded JPEG was really decoded.
        assertEquals(8, ((BufferedImage) file.getThumbnails().get(0)).getWidth());
    }
}
