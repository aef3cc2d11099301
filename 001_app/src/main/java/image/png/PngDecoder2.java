/*
 * Encodes a BufferedImage as a PNG stream. write picks gray, RGB or RGBA from the image type and
 * colour model, packs each row behind a zero filter byte and deflates all rows at the selected
 * level. It then writes the signature and the IHDR, IDAT and IEND chunks through writeChunk, which
 * frames each chunk with its length and CRC.
 */
package image.png;

import app.image.Encoder;
import app.image.format.option.EncoderParams;
import image.compression.CompressionSelector;
import image.compression.CompressionType;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * Writes an image as a PNG: 8 or 16-bit gray, RGB or RGBA. Rows are stored unfiltered; the deflate
 * level follows the compression type.
 */
public final class PngDecoder2 implements Encoder {

    private CompressionSelector settings = new CompressionSelector();

    public PngDecoder2(final EncoderParams params) {
        // Non-null params must be a CompressionSelector, otherwise the cast throws ClassCastException.
        if (params != null) {
            settings = (CompressionSelector) params;
        }
    }

    public PngDecoder2() {
    }

    @Override
    public void write(final BufferedImage image, final OutputStream out) throws IOException {
        final int w = image.getWidth();
        final int h = image.getHeight();
        final CompressionType compression = settings.getCompressionType();
        // Non-premultiplied default-sRGB pixels in row order, used for the RGB and RGBA cases;
        // gray samples come from the raster instead.
        final int[] argb = image.getRGB(0, 0, w, h, null, 0, w);
        final Raster raster = image.getRaster();
        final int type = image.getType();

        final int colorType;
        final int bitDepth;
        final int bytesPerPixel;
        // Only the two JDK gray types keep one channel, and a 16-bit sample takes two bytes, so
        // bytesPerPixel is 1 or 2.
        if (type == BufferedImage.TYPE_BYTE_GRAY || type == BufferedImage.TYPE_USHORT_GRAY) {
            colorType = 0;
            bitDepth = type == BufferedImage.TYPE_BYTE_GRAY ? 8 : 16;
            bytesPerPixel = bitDepth / 8;
        } else if (image.getColorModel().hasAlpha()) {
            colorType = 6;
            bitDepth = 8;
            bytesPerPixel = 4;
        } else {
            colorType = 2;
            bitDepth = 8;
            bytesPerPixel = 3;
        }

        // Each row holds its pixels plus one leading filter byte; for example, 10 RGB pixels give
        // 10*3+1 = 31 bytes.
        final int rowLength = w * bytesPerPixel + 1;
        final byte[] raw = new byte[rowLength * h];
        for (int y = 0; y < h; y++) {
            // The new array is all zeros, so the filter byte at y*rowLength is never written; p
            // starts just past it.
            int p = y * rowLength + 1; // filter byte 0: none
            for (int x = 0; x < w; x++) {
                final int c = argb[y * w + x];
                switch (colorType) {
                    case 0 -> {
                        final int s = raster.getSample(x, y, 0);
                        if (bitDepth == 16) {
                            // 16-bit samples go high byte first, because PNG stores multi-byte
                            // values big-endian.
                            raw[p++] = (byte) (s >> 8);
                        }
                        raw[p++] = (byte) s;
                    }
                    default -> {
                        raw[p++] = (byte) (c >> 16);
                        raw[p++] = (byte) (c >> 8);
                        raw[p++] = (byte) c;
                        if (colorType == 6) {
                            // Alpha follows blue, which gives the R, G, B, A order of colour type
                            // 6.
                            raw[p++] = (byte) (c >>> 24);
                        }
                    }
                }
            }
        }

        // Any compression type other than NONE or ZLIB_BETTER_SPEED gets the smallest output.
        final int level = switch (compression) {
            case NONE -> Deflater.NO_COMPRESSION;
            case ZLIB_BETTER_SPEED -> Deflater.BEST_SPEED;
            default -> Deflater.BEST_COMPRESSION;
        };
        final ByteArrayOutputStream idat = new ByteArrayOutputStream();
        final Deflater deflater = new Deflater(level);
        try (DeflaterOutputStream zip = new DeflaterOutputStream(idat, deflater)) {
            zip.write(raw);
        } finally {
            // A Deflater handed to DeflaterOutputStream is not ended when the stream closes, so
            // its native memory is released here.
            deflater.end();
        }

        final ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        final DataOutputStream d = new DataOutputStream(ihdr);
        d.writeInt(w);
        d.writeInt(h);
        // Bit depth and colour type come next, then zero compression, filter and interlace
        // methods, making 13 bytes with the two 4-byte sizes.
        d.write(new byte[]{(byte) bitDepth, (byte) colorType, 0, 0, 0});

        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        writeChunk(out, "IHDR", ihdr.toByteArray());
        writeChunk(out, "IDAT", idat.toByteArray());
        writeChunk(out, "IEND", new byte[0]);
        out.flush();
    }

    private static void writeChunk(final OutputStream out, final String name, final byte[] data) throws IOException {
        final byte[] id = name.getBytes(StandardCharsets.US_ASCII);
        final CRC32 crc = new CRC32();
        crc.update(id);
        // The CRC covers the chunk type and data but not the length field.
        crc.update(data);
        final DataOutputStream d = new DataOutputStream(out);
        d.writeInt(data.length);
        d.write(id);
        d.write(data);
        d.writeInt((int) crc.getValue());
    }
}
