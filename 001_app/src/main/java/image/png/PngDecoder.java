/*
 * Decodes PNG bytes into a BufferedImage. readChunks checks the signature, fills a fresh PngHeader
 * with dimensions, bit depth, color type, palette, transparency and any ICC color space, and
 * returns the inflated data of all data chunks. Interlaced 8-bit RGB images go to
 * decodeInterlaced, which unfilters each pass in place and writes pixels straight into a BGR
 * raster. Every other image is split into per-row arrays, unfiltered against the row above,
 * reassembled from the seven Adam7 passes when interlaced, and then copied into a raster by a
 * builder chosen from color type and bit depth. Each stage reads header fields set by earlier
 * stages, so the stages must run in this order.
 */
package image.png;

import app.image.AbstractImageWriter;
import app.image.ImageDecoder;
import image.decode.BigEndianReader;
import image.decode.BitReader;
import image.decode.DataReader;
import app.image.codec3.DefaultPixelParams;
import image.compression.ExifMetadata;
import com.app.image.png.model.PngHeader;
import app.tiff.TiffFile;

import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferUShort;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jpedal.dct.FlateFilter;
import org.jpedal.utils.ErrorLog;

/**
 *
 * Decoder for PNG images
 *
 */
public final class PngDecoder extends AbstractImageWriter implements ImageDecoder {

    /**
     * These are the eight bytes every PNG stream starts with. readChunks compares the first eight
     * input bytes against them before it reads any chunk.
     */
    private static final byte[] PNG_SIGNATURE = new byte[]{(byte) 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A};

    /**
     * Index n holds a mask with the low n+1 bits set, so index 2 is 7 (binary 111). unpackPass
     * picks one by its output shift to keep low bits of a packed target byte.
     */
    private static final int[] BIT_MASKS = {1, 3, 7, 15, 31, 63, 127, 255};

    /**
     * Decodes an in-memory PNG. If the data chunks inflate to nothing, it returns a blank RGB
     * image of the header size. It returns null when buildImage has no case for the header's color
     * type or bit depth.
     */
    @Override
    public final BufferedImage decode(final byte[] imageData)
            throws Exception {

        // A new header per call means separate decodes share no state.
        final PngHeader header = new PngHeader();
        final DataReader dataReader = new BigEndianReader(imageData);
        final byte[] scanline_data = PngDecoder.readChunks(header, dataReader);
        if (scanline_data.length == 0) {
            return new BufferedImage(header.width, header.height, BufferedImage.TYPE_INT_RGB);
        }

        // Interlaced 8-bit truecolor skips the row list entirely and is decoded in place on the
        // inflated buffer.
        if (header.interlaceMethod == 1 && header.bitDepth == 8 && header.colorType == 2) {
            return PngDecoder.decodeInterlaced(scanline_data, header);
        }

        // splitScanlines must run first because it fills header.rowFilters, which unfilterRows
        // reads by row index.
        final List<byte[]> scanlines = PngDecoder.splitScanlines(scanline_data, header);
        PngDecoder.unfilterRows(scanlines, header);

        final List<byte[]> rawData;
        // Deinterlacing comes after unfiltering because PNG filters apply to each pass's reduced
        // rows, not to the final rows.
        if (header.interlaceMethod == 1) {
            rawData = PngDecoder.deinterlaceRows(scanlines, header);
        } else {
            rawData = scanlines;
        }

        dataReader.close();

        return PngDecoder.buildImage(rawData, header);
    }

    /**
     * Reads the whole file into memory and then runs the same steps as the byte-array overload.
     * The two bodies are identical, so a change to one path needs the same change in the other.
     */
    @Override
    public final BufferedImage decode(final File imageData)
            throws Exception {

        final PngHeader header = new PngHeader();
        final DataReader dataReader = new BigEndianReader(Files.readAllBytes(imageData.toPath()));
        final byte[] scanline_data = PngDecoder.readChunks(header, dataReader);
        if (scanline_data.length == 0) {
            return new BufferedImage(header.width, header.height, BufferedImage.TYPE_INT_RGB);
        }

        if (header.interlaceMethod == 1 && header.bitDepth == 8 && header.colorType == 2) {
            return PngDecoder.decodeInterlaced(scanline_data, header);
        }

        final List<byte[]> scanlines = PngDecoder.splitScanlines(scanline_data, header);
        PngDecoder.unfilterRows(scanlines, header);

        final List<byte[]> rawData;
        if (header.interlaceMethod == 1) {
            rawData = PngDecoder.deinterlaceRows(scanlines, header);
        } else {
            rawData = scanlines;
        }

        dataReader.close();

        return PngDecoder.buildImage(rawData, header);
    }

    /**
     * Walks records made of length, type, data and CRC until the end chunk or the end of input,
     * filling the header as a side effect. It returns the inflated concatenation of all data
     * chunks. CRC values are read past but never compared.
     */
    private static byte[] readChunks(final PngHeader header, final DataReader dataReader) throws Exception {

        final byte[] signatureBytes = new byte[8];
        dataReader.read(signatureBytes);

        // A mismatch in any of the eight bytes throws before the first chunk is read.
        for (int i = 0; i < 8; i++) {
            if (PngDecoder.PNG_SIGNATURE[i] != signatureBytes[i]) {
                throw new IOException("Not a valid PNG File");
            }
        }

        // Once the end chunk is seen the loop stops, so any bytes after it are ignored.
        boolean isIENDChunk = false;
        try (final ByteArrayOutputStream output = new ByteArrayOutputStream()) {

            final int streamLength = dataReader.getLength();
            while (dataReader.getPosition() < streamLength && !isIENDChunk) {

                // Each record starts with a 4-byte big-endian length and a 4-byte type. Reading
                // the type as an int lets the switch below compare it against int constants.
                final int length = dataReader.readInt();

                final int chunkID = dataReader.readInt();

                // A length with its top bit set reads as negative. Rejecting it keeps the array
                // allocation below from getting a negative size.
                if (length < 0) {
                    throw new IOException("Invalid PNG chunk length");
                }

                // The chunk is clamped to the bytes left in the input, so a truncated last chunk
                // gives a shorter array instead of a read past the end. For example, a declared
                // length of 100 with 40 bytes remaining gives a 40-byte array.
                final byte[] chunkData = new byte[Math.min(length, Math.max(0, streamLength - dataReader.getPosition()))];
                dataReader.read(chunkData);

                // The CRC is read only when bytes remain; a chunk cut off at the end of the input
                // has no CRC to read.
                if (dataReader.getPosition() != streamLength) {
                    // skip the CRC
                    dataReader.readInt();
                }

                // Chunk types not listed here are read and dropped.
                switch (chunkID) {
                    case 0x49484452 -> { // header
                        // The header holds 13 bytes: a 4-byte width, a 4-byte height, then five
                        // one-byte fields in the order assigned below.
                        if (chunkData.length < 13) {
                            throw new IOException("Invalid PNG header");
                        }
                        // The width is assembled big-endian, so bytes 00 00 01 00 give 256. If the
                        // top bit is set the value turns negative, and the dimension check below
                        // rejects it.
                        header.width = (chunkData[0] & 0xFF) << 24 | (chunkData[1] & 0xFF) << 16 | (chunkData[2] & 0xFF) << 8 | (chunkData[3] & 0xFF);
                        header.height = (chunkData[4] & 0xFF) << 24 | (chunkData[5] & 0xFF) << 16 | (chunkData[6] & 0xFF) << 8 | (chunkData[7] & 0xFF);
                        header.bitDepth = chunkData[8] & 0xFF;
                        header.colorType = chunkData[9] & 0xFF;
                        header.compressionMethod = chunkData[10] & 0xFF;
                        header.filterMethod = chunkData[11] & 0xFF;
                        header.interlaceMethod = chunkData[12] & 0xFF;
                        if (header.width <= 0 || header.height <= 0) {
                            throw new IOException("Invalid PNG dimensions");
                        }
                    }
                    // The compressed stream may be split over several data chunks, so they are
                    // joined in file order and inflated together after the loop.
                    case 0x49444154 -> // data
                            output.write(chunkData);
                    case 0x49454E44 -> //end
                            isIENDChunk = true;
                    case 0x504c5445 -> // palette
                            PngDecoder.parsePalette(header, chunkData);
                    case 0x69434350 -> { // ICC color profile
                        // The profile chunk holds a name ending in a zero byte, then one
                        // compression-method byte, then the compressed profile. Without a zero
                        // byte the index is -1 and the chunk is ignored.
                        final int typeStart = PngDecoder.findNullSeparator(chunkData);
                        if (typeStart != -1) {
                            header.profileCompression = chunkData[typeStart + 1];
                            // Only method 0 is inflated. Any other method leaves colorSpace unset,
                            // so no color conversion happens later.
                            if (header.profileCompression == 0) {
                                final byte[] profileData = new byte[chunkData.length - (typeStart + 2)];
                                System.arraycopy(chunkData, typeStart + 2, profileData, 0, profileData.length);
                                final FlateFilter decompresses = new FlateFilter(new DefaultPixelParams());
                                final byte[] icc = decompresses.transformBytes(profileData);
                                // If Java cannot parse the profile, the failure is logged and the
                                // image still decodes without a color space.
                                try {
                                    header.colorSpace = new ICC_ColorSpace(ICC_Profile.getInstance(icc));
                                } catch (final Exception e) {
                                    ErrorLog.log("invalid icc profile");
                                }
                            }
                        }
                    }
                    // The bytes are kept raw. Of the builders here, only buildIndexedImage reads
                    // them, as one alpha value per palette entry.
                    case 0x74524e53 -> header.transparency = chunkData.clone(); // Transparency
                    case 0x65584966 -> { // Exif metadata
                        final ExifMetadata exifMetadata = new ExifMetadata();
                        // If TiffFile cannot read the Exif payload, the error is rethrown
                        // unchecked, so a bad Exif chunk aborts the whole decode.
                        try {
                            exifMetadata.setMetadata(TiffFile.read(chunkData));
                        } catch (final IOException ex) {
                            throw new RuntimeException(ex);
                        }
                    }
                }
            }

            // Closing a ByteArrayOutputStream has no effect on its contents, so toByteArray still
            // returns everything written.
            output.close();

            final byte[] buf = output.toByteArray();

            // Inflation runs once over the joined bytes. In the result, every stored row is one
            // filter-type byte followed by its pixel bytes.
            final FlateFilter decompresses = new FlateFilter(new DefaultPixelParams());

            return decompresses.transformBytes(buf);
        }
    }


    /**
     * Takes three bytes per entry in red, green, blue order and replaces any palette read earlier.
     * Integer division drops a trailing partial entry, so 770 bytes give 256 entries and the last
     * 2 bytes are ignored.
     */
    private static void parsePalette(final PngHeader header, final byte[] chunkData) {

        header.paletteR = new byte[chunkData.length / 3];
        header.paletteG = new byte[chunkData.length / 3];
        header.paletteB = new byte[chunkData.length / 3];
        int index = 0;
        for (int i = 0; i < header.paletteR.length; i++) {
            header.paletteR[i] = chunkData[index++];
            header.paletteG[i] = chunkData[index++];
            header.paletteB[i] = chunkData[index++];
        }
    }

    /**
     * Cuts the inflated stream into rows without their filter bytes and records each filter byte
     * in header.rowFilters at the same index as the row in the returned list. For interlaced data
     * it emits the reduced rows of all seven passes in pass order.
     */
    private static List<byte[]> splitScanlines(final byte[] dataBlock, final PngHeader header) throws IOException {

        final List<byte[]> newData = new ArrayList<>();

        // The value from bytesPerPixel() is used here as the byte count of one non-interlaced row.
        final int bytesPerRow = header.bytesPerPixel();

        if (header.interlaceMethod == 0) {
            header.rowFilters = new byte[header.height];

            int ptr = 0;
            for (int rowIndex = 0; rowIndex < header.height; rowIndex++) {

                // A row is taken only if its filter byte and data end strictly before the end of
                // the buffer. Rows that do not fit are left out, so the list can be shorter than
                // the height while rowFilters keeps one slot per row.
                if (ptr + bytesPerRow < dataBlock.length) {
                    final byte[] rowData;
                    rowData = new byte[bytesPerRow];

                    header.rowFilters[rowIndex] = dataBlock[ptr++];

                    System.arraycopy(dataBlock, ptr, rowData, 0, bytesPerRow);
                    ptr += bytesPerRow;
                    newData.add(rowData);
                }
            }
        } else {
            // Palette images have one sample per pixel; other types use the header's channel
            // count.
            final int components = header.colorType == 3 ? 1 : header.channels();
            // These are the Adam7 tables: start row, start column, column step and row step for
            // each pass. Pass 0 starts at (0,0) and steps 8 both ways; pass 6 starts at row 1 and
            // covers every column of every other row.
            final int[] op = {0, 0, 4, 0, 2, 0, 1};
            final int[] cols = {0, 4, 0, 2, 0, 1, 0};
            final int[] xstep = {8, 8, 4, 4, 2, 2, 1};
            final int[] ystep = {8, 8, 8, 4, 4, 2, 2};

            int ptr = 0;

            try (final ByteArrayOutputStream filtersOS = new ByteArrayOutputStream()) {
                for (int pass = 0; pass < 7; pass++) {

                    for (int y = op[pass]; y < header.height; y += ystep[pass]) {
                        int rowLen = 0;
                        int x;

                        // rowLen counts the columns this pass hits. With width 10 in pass 1 (start
                        // 4, step 8) only column 4 is hit, giving 1. When the start column is at
                        // or past the width, rowLen stays 0 and the pass adds no rows and no
                        // filter bytes.
                        if ((x = cols[pass]) < header.width) {
                            while (x < header.width) {
                                x += xstep[pass];
                                rowLen++;
                            }
                        }

                        if (rowLen > 0) {
                            filtersOS.write(dataBlock[ptr++]);

                            final byte[] rowData;
                            // Row bytes are rounded up to whole bytes. Five 8-bit RGB pixels give
                            // (3*8*5+7)>>3 = 15 bytes, and five 1-bit gray pixels give (5+7)>>3 =
                            // 1 byte.
                            final int rowBPP = (components * header.bitDepth * rowLen + 7) >> 3;
                            rowData = new byte[rowBPP];

                            System.arraycopy(dataBlock, ptr, rowData, 0, rowData.length);
                            ptr += rowData.length;
                            newData.add(rowData);
                        }
                    }
                }

                // Filter bytes were collected in the same pass and row order as newData, so index
                // k of both refers to the same reduced row.
                header.rowFilters = filtersOS.toByteArray();
            }
        }
        return newData;
    }

    /**
     * Reverses the PNG filters in place, in list order, with each row reading the
     * already-unfiltered row before it. At the first row of each interlace pass the row above is
     * treated as empty, because passes do not filter against one another. Rows with filter 0 are
     * left as they are.
     */
    private static void unfilterRows(final List<byte[]> rows, final PngHeader header) {

        final int components = header.colorType == 3 ? 1 : header.channels();
        // Marks the list index where each interlace pass begins. For non-interlaced images every
        // entry stays false.
        final boolean[] passStarts = PngDecoder.findPassStarts(header, rows.size());

        if (header.bitDepth == 16) {

            int index;
            byte[] previous;

            previous = null;
            index = 0;

            for (final byte[] row : rows) {
                if (passStarts[index]) {
                    previous = null;
                }
                final byte filter = header.rowFilters[index++];

                // filters work on whole bytes, a pixel being two bytes a sample
                if (filter != 0) {
                    // The width passed is a pixel count and the stride is bytes per pixel. A
                    // 16-bit RGB row of 60 bytes gives 10 pixels of 6 bytes each.
                    PngDecoder.unfilter(filter, row, previous, row.length / (2 * components), 2 * components);
                }

                // A copy is kept because the next row's unfilter reads from previous, while this
                // row array stays in the list.
                previous = row.clone();
            }
        } else {
            byte[] previous;
            int index;

            // Zero bytes act as "no row above", so Up, Average and Paeth add nothing from above on
            // the first row.
            previous = new byte[components * header.width];
            index = 0;
            for (final byte[] row : rows) {
                if (passStarts[index]) {
                    Arrays.fill(previous, (byte) 0);
                }
                final int filter = header.rowFilters[index++];

                if (filter != 0) {
                    // On this path the stride passed as bytes per pixel is the sample count, one
                    // byte per sample.
                    PngDecoder.unfilter(filter, row, previous, row.length / components, components);
                }

                // Within a pass every reduced row has the same length, so bytes past row.length
                // keep the zeros written at the pass start.
                System.arraycopy(row, 0, previous, 0, row.length);
            }
        }
    }

    /**
     * Finds the first list index of each pass that has any pixels, advancing by that pass's row
     * count, ceil((height - startRow) / rowStep). For height 5 and width of at least 5, the passes
     * start at indexes 0, 1, 2, 3, 5, 6 and 9, for 11 rows in all.
     */
    private static boolean[] findPassStarts(final PngHeader header, final int rowCount) {
        final boolean[] starts = new boolean[rowCount];
        if (header.interlaceMethod == 1) {
            final int[] op = {0, 0, 4, 0, 2, 0, 1};
            final int[] cols = {0, 4, 0, 2, 0, 1, 0};
            final int[] ystep = {8, 8, 8, 4, 4, 2, 2};
            int rowIndex = 0;
            for (int pass = 0; pass < 7; pass++) {
                if (cols[pass] < header.width && op[pass] < header.height) {
                    // The guard keeps the index in bounds when the list holds fewer rows than the
                    // tables predict.
                    if (rowIndex < rowCount) {
                        starts[rowIndex] = true;
                    }
                    rowIndex += (header.height - op[pass] + ystep[pass] - 1) / ystep[pass];
                }
            }
        }
        return starts;
    }

    /**
     * Decodes only 8-bit RGB interlaced data, working directly on the inflated buffer. For each
     * pass it counts rows and cells, lets unfilterPass turn that pass's filtered bytes into packed
     * raw pixels at the pass offset, and copies each pixel to its final place in a BGR raster. A
     * last sweep reorders the bytes.
     */
    private static BufferedImage decodeInterlaced(final byte[] data, final PngHeader header) {

        final int width = header.width;
        final int height = header.height;
        final int passes = 7;
        // On this path bitsPerPixel is 8 times the channel count. For RGB that is 24, so
        // bytesPerPixel is 3 and bytesPerRow is width*3, which matches the stride of the 3-byte
        // raster.
        final int bitsPerPixel = header.bitDepth * header.channels();
        final int bytesPerPixel = bitsPerPixel >> 3;
        final int bytesPerRow = width * bitsPerPixel / 8;
        final BufferedImage image = new BufferedImage(header.width, header.height, BufferedImage.TYPE_3BYTE_BGR);
        final DataBuffer imageDataBuffer = image.getRaster().getDataBuffer();
        final byte[] imageData = ((DataBufferByte) imageDataBuffer).getData();
        final int[] op = {0, 0, 4, 0, 2, 0, 1};
        final int[] cols = {0, 4, 0, 2, 0, 1, 0};
        final int[] xste = {8, 8, 4, 4, 2, 2, 1};
        final int[] ysta = {8, 8, 8, 4, 4, 2, 2};

        int offset = 0;
        for (int pass = 0; pass < passes; pass++) {

            final int ystart = ysta[pass];
            final int xstep = xste[pass];
            int rowPos = op[pass];
            int rows = 0;

            // Counts the rows of this pass by stepping. With height 10 in pass 2 (start 4, step 8)
            // there is one row.
            while (rowPos < height) {
                rowPos += ystart;
                rows++;
            }

            int colPos = cols[pass];
            int cells = 0;

            while (colPos < width) {
                colPos += xstep;
                cells++;
            }

            // Gives the byte length of one reduced row; 3 cells of 24 bits make 9 bytes.
            final int bytesPerRow_adam7 = cells * bitsPerPixel / 8;
            if (cells * rows != 0) {
                PngDecoder.unfilterPass(data, header, offset, cells, rows);
            }
            int ys = 0;
            for (int y = op[pass]; y < height; y += ysta[pass]) {
                // Addition binds tighter than shift, so the whole byte offset of reduced row ys is
                // turned into a bit offset. After unfilterPass, the pass rows are packed at offset
                // with no filter bytes between them.
                int idx = offset + ys * bytesPerRow_adam7 << 3;
                for (int x = cols[pass]; x < width; x += xste[pass]) {
                    final int pos = y * bytesPerRow + x * bytesPerPixel;
                    if (bytesPerPixel >= 0) {
                        System.arraycopy(data, idx >> 3, imageData, pos, bytesPerPixel);
                    }
                    idx += bitsPerPixel;
                }
                ys++;
            }

            if (cells * rows != 0) {
                // The next pass starts after this pass's stored rows, each one filter byte longer
                // than its pixel data. Two rows of 9 bytes move the offset by 20.
                offset += rows * (bytesPerRow_adam7 + 1);
            }
        }

        /* swap the red and blue samples to get the right color order */
        for (int i = 0; i < imageData.length; i += 3) {
            // Exchanging the first and third byte of each 3-byte group turns the PNG's R,G,B order
            // into the raster's B,G,R layout.
            final byte helper = imageData[i];
            imageData[i] = imageData[i + 2];
            imageData[i + 2] = helper;
        }

        return image;

    }

    /**
     * Unfilters one pass and packs it at the same time. Row r's filtered bytes begin at
     * pixels_offset + r*(bytesPerRow+1) + 1, while its output goes to pixels_offset +
     * r*bytesPerRow, so output byte i reads input i+row+1. Writes never pass the unread input, and
     * the Sub, Up, Average and Paeth predictors read neighbours that are already unfiltered
     * output.
     */
    private static void unfilterPass(final byte[] pixels, final PngHeader header, final int pixels_offset, final int width, final int height) {
        final int bitsPerPixel = header.bitDepth * header.channels();
        final int bytesPerRow = width * bitsPerPixel / 8;
        final int bytesPerPixel = bitsPerPixel / 8;

        int idx = pixels_offset;

        int filter = pixels[idx];

        /* ensure valid filter types for first row */
        if (filter > 1) {
            // With no row above, first-row types 2, 3 and 4 are rewritten as 0, 0 and 1. The local
            // filter keeps the old value, so an Average first row gets half its left neighbour
            // added in place below and is then copied as type 0.
            pixels[idx] = new byte[]{0, 0, 1}[filter - 2];
        }

        /* handle first row of each pass separately */
        if (filter == 3) {
            for (int i = bytesPerPixel; i < bytesPerRow; ++i) {
                pixels[pixels_offset + i + 1] += (pixels[pixels_offset + 1 + i - bytesPerPixel] & 0xFF) >>> 1;
            }
        }

        for (int row = 0; row < height; row++) {

            idx = pixels_offset + row * bytesPerRow;

            // idx + row is the filter byte's position, pixels_offset + row*(bytesPerRow+1). With
            // bytesPerRow 9 and row 2 that is offset 20.
            filter = pixels[idx + row + 1 - 1];

            // the second loop of each filter continues where the first one stopped
            int i = idx;

            if (filter == 0) {
                for (; i < bytesPerRow + idx; i++) {

                    pixels[i] = pixels[1 + row + i];
                }
            } else if (filter == 1) {
                for (; i < bytesPerPixel + idx; i++) {

                    pixels[i] = pixels[1 + row + i];
                }
                for (; i < bytesPerRow + idx; i++) {

                    pixels[i] = (byte) ((pixels[1 + row + i] & 0xFF) + (pixels[i - bytesPerPixel] & 0xFF));
                }
            } else if (filter == 2) {
                for (; i < bytesPerRow + idx; i++) {

                    pixels[i] = (byte) ((pixels[1 + row + i] & 0xFF) + (pixels[i - bytesPerRow] & 0xFF));
                }
            } else if (filter == 3) {
                for (; i < bytesPerPixel + idx; i++) {

                    pixels[i] = (byte) ((pixels[1 + row + i] & 0xFF) + ((pixels[i - bytesPerRow] & 0xFF) >>> 1));
                }

                for (; i < bytesPerRow + idx; i++) {

                    pixels[i] = (byte) ((pixels[1 + row + i] & 0xFF) + ((pixels[i - bytesPerRow] & 0xFF) + (pixels[i - bytesPerPixel] & 0xFF) >>> 1));
                }
            } else {
                for (; i < bytesPerPixel + idx; i++) {

                    pixels[i] = (byte) ((pixels[1 + row + i] & 0xFF) + paethPredictor(0, pixels[i - bytesPerRow] & 0xFF, 0));
                }

                for (; i < bytesPerRow + idx; i++) {

                    pixels[i] = (byte) ((pixels[1 + row + i] & 0xFF)
                            + paethPredictor(pixels[i - bytesPerPixel] & 0xFF, pixels[i - bytesPerRow] & 0xFF, pixels[i - bytesPerRow - bytesPerPixel] & 0xFF));
                }
            }
        }
    }

    /**
     * Returns whichever of left, above and upper-left is closest to left+above-upper_left. Squares
     * stand in for absolute distances, and ties go to left, then to above. With left 10, above 20
     * and upper-left 15, the estimate is 15 and upper-left wins.
     */
    private static int paethPredictor(final int left, final int above, final int upper_left) {
        final int p;
        final int r;
        final int a;
        final int b;
        final int c;
        p = (left + above) - upper_left;
        a = p - left;
        b = p - above;
        c = p - upper_left;
        if (a * a <= b * b && a * a <= c * c) {
            r = left;
        } else if (b * b <= c * c) {
            r = above;
        } else {
            r = upper_left;
        }
        return r;
    }

    /**
     * Rebuilds height full rows from the reduced rows. It walks passes in the same order as
     * splitScanlines, so row_no lines up with the list, and scatters each reduced row into its
     * target row through unpackPass. Full rows start zeroed, with a length taken from
     * bytesPerPixel().
     */
    private static List<byte[]> deinterlaceRows(final List<byte[]> rawData, final PngHeader header) {
        final List<byte[]> rows = new ArrayList<>();
        for (int i = 0; i < header.height; i++) {
            rows.add(new byte[header.bytesPerPixel()]);
        }
        int row_no = 0;
        final int samplesPerPixel = header.colorType == 3 ? 1 : header.channels();
        final int[] op = {0, 0, 4, 0, 2, 0, 1};
        // This is a working copy of the start rows that advances by the row step, while op stays
        // fixed to drive the loop.
        final int[] target_row = {0, 0, 4, 0, 2, 0, 1};
        final int[] cols = {0, 4, 0, 2, 0, 1, 0};
        final int[] xstep = {8, 8, 4, 4, 2, 2, 1};
        final int[] ystep = {8, 8, 8, 4, 4, 2, 2};

        for (int pass = 0; pass < 7; pass++) {
            for (int y = op[pass]; y < header.height; y += ystep[pass]) {
                int rowLen = 0;
                int x;

                if ((x = cols[pass]) < header.width) {
                    while (x < header.width) {
                        x += xstep[pass];
                        rowLen++;
                    }
                }
                if (rowLen > 0) {
                    final byte[] rawRow = rawData.get(row_no++);
                    final byte[] outputRow = rows.get(target_row[pass]);
                    switch (pass) {
                        case 0 -> {
                            PngDecoder.unpackPass(0, header, rowLen, outputRow, rawRow, samplesPerPixel);
                        }
                        case 1 -> {
                            PngDecoder.unpackPass(1, header, rowLen, outputRow, rawRow, samplesPerPixel);
                        }
                        case 2 -> {
                            PngDecoder.unpackPass(2, header, rowLen, outputRow, rawRow, samplesPerPixel);
                        }
                        case 3 -> {
                            PngDecoder.unpackPass(3, header, rowLen, outputRow, rawRow, samplesPerPixel);
                        }
                        case 4 -> {
                            PngDecoder.unpackPass(4, header, rowLen, outputRow, rawRow, samplesPerPixel);
                        }
                        case 5 -> {
                            PngDecoder.unpackPass(5, header, rowLen, outputRow, rawRow, samplesPerPixel);
                        }
                        // Pass 6 starts at column 0 with step 1, so its reduced row already has
                        // the full row layout and is copied as is.
                        case 6 -> System.arraycopy(rawRow, 0, outputRow, 0, rawRow.length);
                    }
                    target_row[pass] += ystep[pass];
                }
            }
        }
        return rows;
    }

    /**
     * Writes reduced-row pixel col to column xstart + col*xstep of the full row. At 8 bits and
     * above, whole pixels are copied: in 8-bit RGB pass 1, col 0 goes to column 4, byte 12. Below
     * 8 bits, samples are read bit by bit and merged into packed bytes.
     */
    private static void unpackPass(final int pass, final PngHeader header, final int rowLen, final byte[] currentRow, final byte[] rawRow, final int samplesPerPixel) {
        final int[] xstart = {0, 4, 0, 2, 0, 1, 0};
        final int[] xstep = {8, 8, 4, 4, 2, 2, 1};

        int targetCol = xstart[pass];
        final BigEndianReader bigEndianReader = new BigEndianReader(rawRow);
        // temp holds one pixel's bytes; 16-bit RGBA gives 8.
        final byte[] temp = new byte[(header.bitDepth * samplesPerPixel) / 8];
        final int bitsToRead = header.bitDepth * samplesPerPixel;
        final BitReader bitReader = new BitReader(rawRow);

        if (header.bitDepth >= 8) {
            for (int col = 0; col < rowLen; col++) {

                bigEndianReader.read(temp);
                System.arraycopy(temp, 0, currentRow, targetCol * temp.length, temp.length);
                targetCol += xstep[pass];
            }
        } else {
            for (int col = 0; col < rowLen; col++) {

                final int buffer = bitReader.readBits(bitsToRead);

                if (bitsToRead == 8) {
                    currentRow[targetCol] = (byte) buffer;
                } else {
                    // This is the byte that holds the target column: 2-bit samples at column 5
                    // start at bit 10, which is byte 1.
                    final int bitShift = (targetCol * bitsToRead) >> 3;

                    final int k = currentRow[bitShift] & 0xFF;
                    // packedBits counts the bits from the sample's start to the end of its byte: 8
                    // - 10%8 = 6. outputShift is then 6-2 = 4, so the sample is shifted left by 4.
                    final int packedBits = 8 - ((targetCol * bitsToRead) % 8);
                    final int outputShift = packedBits - bitsToRead;

                    // Combines the byte's bits above the sample, the shifted sample, and the
                    // byte's low bits kept by the BIT_MASKS entry.
                    currentRow[bitShift] = (byte) (((k >> packedBits) << packedBits) | (buffer << outputShift) | (k & BIT_MASKS[outputShift]));
                }
                targetCol += xstep[pass];
            }
        }
    }

    /**
     * Gray (0) and gray with alpha (4) go to the gray builder, RGB (2) and RGBA (6) to the RGB
     * builder, and palette (3) to the indexed builder. Any other type yields null.
     */
    private static BufferedImage buildImage(final List<byte[]> rawData, final PngHeader header) {

        final BufferedImage image;

        switch (header.colorType) {
            case 0, 4 -> image = PngDecoder.buildGrayImage(rawData, header);
            case 2, 6 -> image = PngDecoder.buildRgbImage(rawData, header);
            case 3 -> image = PngDecoder.buildIndexedImage(rawData, header);
            default -> {
                image = null;
            }
        }
        return image;
    }

    /**
     * Expects parsePalette to have run, since the palette arrays are read without a check. 1-, 2-
     * and 4-bit indexes use a packed raster; 8-bit indexes use a byte-indexed image; other depths
     * give null.
     */
    private static BufferedImage buildIndexedImage(final List<byte[]> rawData, final PngHeader header) {

        final BufferedImage image;

        final int width = header.width;
        final int height = header.height;
        final int bitDepth = header.bitDepth;
        int index = 0;
        // For a packed row, width 10 at 4 bits gives (40+7)/8 = 5 bytes. Packed byte rasters also
        // pad rows to whole bytes, so PNG rows copy straight into them.
        final int bytesPerRow = (width * bitDepth + 7) / 8;

        final IndexColorModel indexedColorModel;
        if (header.transparency == null) {
            indexedColorModel = new IndexColorModel(bitDepth, header.paletteR.length, header.paletteR, header.paletteG, header.paletteB);
        } else {

            // Every entry defaults to opaque 0xFF, then the transparency bytes overwrite the first
            // entries. A 4-entry palette with 2 transparency bytes keeps its last two entries
            // opaque, and transparency bytes beyond the palette length are ignored.
            final byte[] tableTransparency = new byte[header.paletteR.length];
            Arrays.fill(tableTransparency, (byte) 0xFF);
            System.arraycopy(header.transparency, 0, tableTransparency, 0, Math.min(header.paletteR.length, header.transparency.length));
            indexedColorModel = new IndexColorModel(bitDepth, header.paletteR.length, header.paletteR, header.paletteG, header.paletteB, tableTransparency);
        }

        switch (bitDepth) {
            case 1, 2, 4 -> image = new BufferedImage(indexedColorModel, Raster.createPackedRaster(DataBuffer.TYPE_BYTE, width, height, 1, bitDepth, null), false, null);
            case 8 -> image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_INDEXED, indexedColorModel);
            default -> {
                image = null;
            }
        }

        if (image != null) {
            final DataBuffer imageDataBuffer = image.getRaster().getDataBuffer();
            final byte[] imageData = ((DataBufferByte) imageDataBuffer).getData();

            for (final byte[] row : rawData) {

                System.arraycopy(row, 0, imageData, index * bytesPerRow, bytesPerRow);
                index++;
            }
        }
        return image;
    }

    /**
     * Fills a 3-byte BGR raster for RGB or a 4-byte ABGR raster for RGBA. 8-bit rows are copied
     * straight. Other depths keep the first byte of each sample pair, which is the high byte of a
     * big-endian 16-bit sample. The conversion step then puts the bytes in the raster's order.
     */
    private static BufferedImage buildRgbImage(final List<byte[]> rawData, final PngHeader header) {

        final BufferedImage image;

        int index = 0;
        final int width = header.width;
        final int height = header.height;

        final int bitDepth = header.bitDepth;

        final int channels = header.channels();
        // RGBA at width 10 gives 40 bytes per output row.
        final int bytesPerRow = width * channels;

        if (header.colorType == 2) {
            image = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
        } else {
            image = new BufferedImage(width, height, BufferedImage.TYPE_4BYTE_ABGR);
        }
        final DataBuffer imageDataBuffer = image.getRaster().getDataBuffer();
        final byte[] imageData = ((DataBufferByte) imageDataBuffer).getData();
        if (bitDepth == 8) {

            for (final byte[] row : rawData) {
                System.arraycopy(row, 0, imageData, index * bytesPerRow, bytesPerRow);
                index++;
            }
        } else {
            for (final byte[] row : rawData) {
                // k steps two bytes per sample and keeps the first, so the sample bytes 0x12 0x34
                // become 0x12.
                int k = 0;
                final byte[] rawRow = new byte[bytesPerRow];
                for (int i = 0; i < rawRow.length; i++) {
                    rawRow[i] = row[k++];
                    k++;
                }
                System.arraycopy(rawRow, 0, imageData, index * bytesPerRow, bytesPerRow);
                index++;
            }
        }

        if (header.colorType == 2) {
            PngDecoder.convertRgbToBgr(header, imageData);
        } else {
            PngDecoder.convertIccToBgra(header, imageData);
        }

        return image;
    }

    /**
     * If an ICC space with three components was read, the RGB of each RGBA pixel is mapped through
     * toRGB and alpha is left alone. The last input color is cached, so a run of equal pixels is
     * converted once. A final pass reorders each pixel from R,G,B,A to A,B,G,R for the ABGR
     * raster.
     */
    private static void convertIccToBgra(final PngHeader header, final byte[] imageData) {
        int i;
        int iColor;
        int lastColor;
        byte r;
        byte g;
        byte b;

        if (header.colorSpace != null && header.colorSpace.getNumComponents() == 3) {

            i = 0;
            iColor = 0;
            // lastColor and r, g, b all start at 0, so leading pixels whose packed color is 0 are
            // written as 0,0,0 without calling toRGB.
            lastColor = 0;

            float[] lastFloatRgb = {0f, 0f, 0f};
            r = 0;
            g = 0;
            b = 0;
            while (i < imageData.length) {
                // Packs R, G and B into one int so each pixel can be compared with the one before.
                iColor = ((imageData[i] & 0xFF) << 16) + ((imageData[i + 1] & 0xFF) << 8) + (imageData[i + 2] & 0xFF);

                if (iColor != lastColor) {
                    lastColor = iColor;
                    lastFloatRgb[0] = (imageData[i] & 255) / 255.0f;
                    lastFloatRgb[1] = (imageData[i + 1] & 255) / 255.0f;
                    lastFloatRgb[2] = (imageData[i + 2] & 255) / 255.0f;

                    lastFloatRgb = header.colorSpace.toRGB(lastFloatRgb);

                    // The float-to-byte cast truncates, so 1.0 becomes 255 and 0.999 becomes 254.
                    r = (byte) (lastFloatRgb[0] * 255f);
                    g = (byte) (lastFloatRgb[1] * 255f);
                    b = (byte) (lastFloatRgb[2] * 255f);
                }

                imageData[i] = r;
                imageData[i + 1] = g;
                imageData[i + 2] = b;
                i += 4;
            }
        }

        i = 0;
        while (i < imageData.length) {
            // The locals are named after their output slots: the byte saved as b is actually red
            // and the one saved as r is blue, which turns R,G,B,A into A,B,G,R.
            b = imageData[i];
            g = imageData[i + 1];
            r = imageData[i + 2];
            imageData[i] = imageData[i + 3];
            imageData[i + 1] = r;
            imageData[i + 2] = g;
            imageData[i + 3] = b;

            i += 4;
        }
    }

    /**
     * When any ICC color space was read, each pixel is mapped through toRGB with no caching. Then
     * the first and third byte of each 3-byte pixel are swapped to give B,G,R.
     */
    private static void convertRgbToBgr(final PngHeader header, final byte[] imageData) {
        /* apply the icc profile */
        if (header.colorSpace != null) {
            float[] lastFloatRgb = new float[3];

            for (int i = 0; i < imageData.length; i += 3) {
                lastFloatRgb[0] = (imageData[i] & 255) / 255.0f;
                lastFloatRgb[1] = (imageData[i + 1] & 255) / 255.0f;
                lastFloatRgb[2] = (imageData[i + 2] & 255) / 255.0f;
                lastFloatRgb = header.colorSpace.toRGB(lastFloatRgb);
                imageData[i] = (byte) (lastFloatRgb[0] * 255f);
                imageData[i + 1] = (byte) (lastFloatRgb[1] * 255f);
                imageData[i + 2] = (byte) (lastFloatRgb[2] * 255f);
            }
        }

        int i = 0;
        while (i < imageData.length) {
            final byte b = imageData[i];
            imageData[i] = imageData[i + 2];
            imageData[i + 2] = b;
            i += 3;
        }
    }

    /**
     * Bit depths 1, 2, 4, 8 and 16 each have a builder; any other depth yields null.
     */
    private static BufferedImage buildGrayImage(final List<byte[]> rawData, final PngHeader header) {

        final BufferedImage image;
        final int bitDepth = header.bitDepth;

        switch (header.bitDepth) {
            case 1 -> image = PngDecoder.buildGray1(rawData, header, bitDepth);
            case 2 -> image = PngDecoder.buildGray2(rawData, header, bitDepth);
            case 4 -> image = PngDecoder.buildGray4(rawData, header, bitDepth);
            case 8 -> image = PngDecoder.buildGray8(rawData, header, bitDepth);
            case 16 -> image = PngDecoder.build16BitGray(rawData, header);
            default -> {
                image = null;
            }
        }
        return image;
    }

    /**
     * Builds a 16-bit gray raster from big-endian sample pairs. Per pixel, (channels-1)*2 bytes
     * are skipped after the gray sample, so with gray plus alpha each pixel takes 4 bytes and its
     * alpha is dropped.
     */
    private static BufferedImage build16BitGray(final List<byte[]> rawData, final PngHeader header) {
        final BufferedImage image;
        final int width = header.width;
        final int height = header.height;

        final DataBuffer imageDataBuffer;
        int idx = 0;
        image = new BufferedImage(width, height, BufferedImage.TYPE_USHORT_GRAY);
        imageDataBuffer = image.getRaster().getDataBuffer();
        final short[] imageData = ((DataBufferUShort) imageDataBuffer).getData();
        for (final byte[] currentRow : rawData) {
            int targetOffset = 0;
            for (int col = 0; col < width; col++) {
                // Java evaluates the left operand first, so the first byte becomes the high byte:
                // 0x12 0x34 gives 0x1234.
                imageData[idx++] = (short) ((((currentRow[targetOffset++] & 0xFF) << 8)) | (currentRow[targetOffset++] & 0xFF));
                targetOffset += (header.channels() - 1) * 2;
            }
        }
        return image;
    }

    /**
     * Gray with alpha is widened to a 4-byte ABGR raster, with the gray value repeated in the
     * three color bytes. Plain gray is copied row by row and, when a color space was read, each
     * value is mapped through toRGB and its first result is kept.
     */
    private static BufferedImage buildGray8(final List<byte[]> rawData, final PngHeader header, final int bitDepth) {

        final BufferedImage image;

        final int width = header.width;
        final int height = header.height;

        final int channels = header.channels();

        // For 8-bit single-channel gray this is one byte per pixel, so width 10 gives 10 bytes.
        final int bytesPerRow = (width * bitDepth * channels + 7) / 8;

        int idx = 0;

        /* if alpha present */
        if (channels == 2) {

            image = new BufferedImage(width, height, BufferedImage.TYPE_4BYTE_ABGR);
            DataBuffer imageDataBuffer = image.getRaster().getDataBuffer();
            final byte[] imageData = ((DataBufferByte) imageDataBuffer).getData();
            for (final byte[] row : rawData) {
                int rowOffset = 0;
                for (int col = 0; col < width; col++) {

                    final byte v = row[rowOffset++];

                    final byte alpha = row[rowOffset++];

                    imageData[idx++] = alpha;
                    imageData[idx++] = v;
                    imageData[idx++] = v;
                    imageData[idx++] = v;
                }
            }

        } else {
            image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
            final DataBuffer imageDataBuffer = image.getRaster().getDataBuffer();
            final byte[] imageData = ((DataBufferByte) imageDataBuffer).getData();

            for (final byte[] row : rawData) {

                System.arraycopy(row, 0, imageData, idx * bytesPerRow, bytesPerRow);

                idx++;
            }

            // Only the single-channel branch applies the color space.
            if (header.colorSpace != null) {
                float[] lastFloatRgb = new float[1];
                for (int i = 0; i < imageData.length; i++) {

                    lastFloatRgb[0] = (imageData[i] & 255) / 255.0f;

                    lastFloatRgb = header.colorSpace.toRGB(lastFloatRgb);

                    imageData[i] = (byte) (lastFloatRgb[0] * 255f);
                }
            }
        }

        return image;
    }

    private static BufferedImage buildGray4(final List<byte[]> rawData, final PngHeader header, final int bitDepth) {
        final BufferedImage image;
        // The table expands each 4-bit value v to v*17, so 5 becomes 0x55 and 15 becomes 0xff.
        final byte[] gray4 = {(byte) 0x00, (byte) 0x11, (byte) 0x22, (byte) 0x33, (byte) 0x44, (byte) 0x55, (byte) 0x66, (byte) 0x77, (byte) 0x88, (byte) 0x99, (byte) 0xaa, (byte) 0xbb, (byte) 0xcc, (byte) 0xdd, (byte) 0xee, (byte) 0xff};

        final int width = header.width;
        final int height = header.height;

        final int bytesPerRow = (width * bitDepth * header.channels() + 7) / 8;

        // A 4-bit, 16-entry color model on a binary image packs two pixels per byte with the first
        // pixel in the high nibble, which matches the PNG row layout, so rows are copied
        // unchanged.
        final IndexColorModel cm = new IndexColorModel(4, 16, gray4, gray4, gray4);
        image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY, cm);

        final DataBuffer imageDataBuffer = image.getRaster().getDataBuffer();

        final byte[] imageData = ((DataBufferByte) imageDataBuffer).getData();

        int idx = 0;
        for (final byte[] row : rawData) {

            System.arraycopy(row, 0, imageData, idx * bytesPerRow, bytesPerRow);

            idx++;
        }

        return image;
    }

    private static BufferedImage buildGray2(final List<byte[]> rawData, final PngHeader header, final int bitDepth) {
        final BufferedImage image;
        // Each 2-bit value v maps to v*85, which spreads 0 to 3 evenly over 0 to 255.
        final byte[] gray2 = {(byte) 0x00, (byte) 0x55, (byte) 0xAA, (byte) 0xFF};

        final int width = header.width;
        final int height = header.height;

        final int bytesPerRow = (width * bitDepth * header.channels() + 7) / 8;
        final IndexColorModel cm = new IndexColorModel(2, 4, gray2, gray2, gray2);
        image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY, cm);

        final DataBuffer imageDataBuffer = image.getRaster().getDataBuffer();
        final byte[] imageData = ((DataBufferByte) imageDataBuffer).getData();

        int idx = 0;
        for (final byte[] row : rawData) {

            System.arraycopy(row, 0, imageData, idx * bytesPerRow, bytesPerRow);

            idx++;
        }

        return image;
    }

    /**
     * The default binary image is black and white at 1 bit per pixel, 8 pixels per byte with the
     * leftmost pixel in the high bit, the same as a PNG row. Width 10 gives 2 bytes per row.
     */
    private static BufferedImage buildGray1(final List<byte[]> rawData, final PngHeader header, final int bitDepth) {
        final BufferedImage image;
        int idx = 0;

        final int width = header.width;
        final int height = header.height;

        final int bytesPerRow = (width * bitDepth * header.channels() + 7) / 8;

        image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY);

        final DataBuffer imageDataBuffer = image.getRaster().getDataBuffer();
        final byte[] imageData = ((DataBufferByte) imageDataBuffer).getData();
        for (final byte[] row : rawData) {

            System.arraycopy(row, 0, imageData, idx * bytesPerRow, bytesPerRow);
            idx++;
        }

        return image;
    }

    /**
     * Dispatches on the filter type. width is a pixel count and bpp is bytes per pixel, so byte i
     * = x + y*bpp. Paeth with a null previous row, which happens only on the 16-bit path at a pass
     * start, falls back to Sub. Types outside 1 to 4 leave the row unchanged.
     */
    private static void unfilter(final int filterType, final byte[] row, final byte[] previous, final int width, final int bpp) {
        switch (filterType) {
            case 1 -> PngDecoder.unfilterSub(width, bpp, row);
            case 2 -> PngDecoder.unfilterUp(width, bpp, row, previous);
            case 3 -> PngDecoder.unfilterAverage(width, bpp, row, previous);
            case 4 -> {
                if (previous == null) {
                    PngDecoder.unfilterSub(width, bpp, row);
                } else {
                    PngDecoder.unfilterPaeth(width, bpp, row, previous);
                }
            }
            default -> {
            }
        }
    }

    /**
     * In this method a is the filtered byte, b is the left byte, c is the byte above and d is the
     * upper-left byte. For the first pixel, b and d are 0. Ties go to left, then to above.
     */
    private static void unfilterPaeth(final int width, final int bpp, final byte[] row, final byte[] previous) {
        for (int y = 0; y < width; y++) {
            for (int x = 0; x < bpp; x++) {
                final int i = x + y * bpp;
                final int a = row[i] & 0xFF;
                final int b = y == 0 ? 0 : row[x + (y - 1) * bpp] & 0xFF;
                final int c = previous[i] & 0xFF;
                final int d = y == 0 ? 0 : previous[x + (y - 1) * bpp] & 0xFF;
                final int predicter = b + c - d;
                final int distanceA = Math.abs(predicter - b);
                final int distanceB = Math.abs(predicter - c);
                final int distanceC = Math.abs(predicter - d);
                final int r;
                if (distanceA <= distanceB && distanceA <= distanceC) {
                    r = b;
                } else if (distanceB <= distanceC) {
                    r = c;
                } else {
                    r = d;
                }
                row[i] = (byte) (a + r);
            }
        }
    }

    /**
     * Adds the floored mean of the left and above bytes. Left 200 and above 101 add 150. The sum
     * is computed as an int, so it cannot overflow before the shift.
     */
    private static void unfilterAverage(final int width, final int bpp, final byte[] row, final byte[] previous) {
        for (int y = 0; y < width; y++) {
            for (int x = 0; x < bpp; x++) {
                final int i = x + y * bpp;
                final int a = y == 0 ? 0 : row[x + (y - 1) * bpp] & 0xFF;
                final int b = previous != null ? previous[i] & 0xFF : 0;
                row[i] = (byte) ((row[i] & 0xFF) + ((a + b) >> 1));
            }
        }
    }

    /**
     * A null previous row counts as zeros, so Up on a first row leaves it unchanged.
     */
    private static void unfilterUp(final int width, final int bpp, final byte[] row, final byte[] previous) {
        for (int y = 0; y < width; y++) {
            for (int x = 0; x < bpp; x++) {
                final int i = x + y * bpp;
                final int b = previous != null ? previous[i] & 0xFF : 0;
                row[i] = (byte) ((row[i] & 0xFF) + b);
            }
        }
    }

    /**
     * Works left to right, so the left neighbour is already reconstructed when it is added. With
     * bpp 3, the filtered bytes 10,20,30,5,5,5 become 10,20,30,15,25,35.
     */
    private static void unfilterSub(final int width, final int bpp, final byte[] row) {
        for (int y = 0; y < width; y++) {
            for (int x = 0; x < bpp; x++) {
                final int i = x + y * bpp;
                final int a = y == 0 ? 0 : row[x + (y - 1) * bpp] & 0xFF;
                row[i] = (byte) ((row[i] & 0xFF) + a);
            }
        }
    }

    /**
     * Returns the index of the first zero byte, or -1 if there is none; callers treat -1 as a
     * malformed chunk.
     */
    private static int findNullSeparator(final byte[] input) {
        for (int i = 0; i < input.length; i++) {
            if (input[i] == 0) {
                return i;
            }
        }
        return -1;
    }

}
