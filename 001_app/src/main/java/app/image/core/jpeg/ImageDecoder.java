/*
 * Decodes baseline, extended and progressive Huffman-coded JPEG streams into interleaved 8-bit
 * samples or a BufferedImage. The byte overload of decode first calls readFrame, which walks the
 * marker segments, keeps quantisation and Huffman tables in slots by table id, builds the
 * component list from the frame header, hands each scan to ScanDecoder and then runs the block
 * transform on every block. It then copies each component's block-ordered output into one
 * interleaved array, upsampling subsampled components, and applies the colour transform if asked.
 * The fields hold the state of the last stream read, and the image overload reads the component
 * count and APP14 flag they leave behind.
 */
package app.image.core.jpeg;

import app.image.decode.HuffmanNode;
import app.image.decode.ScanDecoder;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.util.ArrayList;
import java.util.List;

import org.jpedal.codec.DctCoder;
import org.jpedal.font.image.jpeg.DctBlock;

/**
 * JPEG decoder core: reads the markers of a baseline or progressive Huffman-coded JPEG, hands each
 * scan to the scan decoder and turns the coefficients into samples. YCbCr and YCCK are converted
 * as the Adobe APP14 transform flag (or the caller) asks.
 */
public final class ImageDecoder {

    /** natural position of each zigzag index; the entries past 63 catch runs that overshoot a block */
    public static final byte[] ZIGZAG_ORDER = {
            0, 1, 8, 16, 9, 2, 3, 10, 17, 24, 32, 25, 18, 11, 4, 5,
            12, 19, 26, 33, 40, 48, 41, 34, 27, 20, 13, 6, 7, 14, 21, 28,
            35, 42, 49, 56, 57, 50, 43, 36, 29, 22, 15, 23, 30, 37, 44, 51,
            58, 59, 52, 45, 38, 31, 39, 46, 53, 60, 61, 54, 47, 55, 62, 63,
            63, 63, 63, 63, 63, 63, 63, 63, 63, 63, 63, 63, 63, 63, 63, 63};

    /**
     * Indexed by the two-bit table id, each table in natural row-major order because
     * readQuantTables un-zigzags it; a slot stays null until a DQT segment fills it, which
     * readFrame checks per component.
     */
    private final int[][] quantTables = new int[4][];
    /**
     * Huffman trees by table id 0..3; a later DHT with the same class and id replaces the tree,
     * and each scan header picks the trees for its components.
     */
    private final HuffmanNode[] dcTables = new HuffmanNode[4];
    private final HuffmanNode[] acTables = new HuffmanNode[4];
    /**
     * Components in frame-header order, which is also the order of the interleaved samples in
     * decode's output.
     */
    private final List<DctBlock> components = new ArrayList<>();
    /**
     * Passed to every ScanDecoder; it carries the progressive flag and the MCU counts set by
     * readStartOfFrame.
     */
    private final org.jpedal.j.JpegFrame frame = new org.jpedal.j.JpegFrame();

    /**
     * Image size from the frame header; maxH and maxV are the largest sampling factors, forced to
     * 1 for a single component.
     */
    private int width, height, maxH, maxV;

    /** APP14 transform flag: -1 none seen, 0 none, 1 YCbCr, 2 YCCK */
    private int adobeTransform = -1;

    /**
     * Decodes a JPEG into interleaved 8-bit samples, one byte per component.
     *
     * @param data the JPEG stream
     * @param isRGB the colour transform: 0 keeps the samples as coded, 1 converts YCbCr (and YCCK),
     *              any other value follows the Adobe marker, or converts when there are 3 components
     * @param coder the block transform
     */
    public byte[] decode(final byte[] data, final int isRGB, final DctCoder coder) throws Exception {
        // Must run first: count, width, height and adobeTransform below are the values it leaves.
        readFrame(data, coder);
        final int count = components.size();
        final boolean transform;
        // An explicit 0 or 1 overrides the Adobe marker; otherwise the marker decides, and with
        // neither only a three-component image is converted, so a four-component image without
        // APP14 stays as coded.
        if (isRGB == 0 || isRGB == 1) {
            transform = isRGB == 1 && count >= 3;
        } else if (adobeTransform != -1) {
            transform = adobeTransform != 0 && count >= 3;
        } else {
            transform = count == 3;
        }
        // The sample of component c at pixel (x, y) lands at (y * width + x) * count + c.
        final byte[] out = new byte[width * height * count];
        for (int c = 0; c < count; c++) {
            final DctBlock comp = components.get(c);
            // Components at full resolution are copied straight from their block layout, p
            // starting at the component's channel and stepping one pixel.
            if (comp.hSamples == maxH && comp.vSamples == maxV) {
                int p = c;
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        out[p] = comp.output[sampleOffset(comp, x, y)];
                        p += count;
                    }
                }
            } else {
                upsample(comp, out, c, count);
            }
        }
        if (transform) {
            // Only the first three channels are converted; in a YCCK image the fourth (K) channel
            // is left as decoded.
            for (int p = 0; p < out.length; p += count) {
                // Worked example: Y 128, Cb 128, Cr 255 gives cr 127, red 128 + 178.1 clamped to
                // 255, green 128 - 90.7 rounded to 37, blue 128.
                final float yy = out[p] & 255;
                final float cb = (out[p + 1] & 255) - 128f;
                final float cr = (out[p + 2] & 255) - 128f;
                int r = clamp(yy + 1.402f * cr);
                int g = clamp(yy - 0.344136f * cb - 0.714136f * cr);
                int b = clamp(yy + 1.772f * cb);
                if (count == 4) { // YCCK: CMY is the inverse of the converted RGB
                    r = 255 - r;
                    g = 255 - g;
                    b = 255 - b;
                }
                out[p] = (byte) r;
                out[p + 1] = (byte) g;
                out[p + 2] = (byte) b;
            }
        }
        return out;
    }

    /**
     * Decodes a JPEG into an image: gray, RGB, or CMYK converted to RGB.
     */
    public BufferedImage decode(final byte[] data) throws Exception {
        // Passing -1 lets the APP14 flag or the three-component rule choose the colour transform;
        // components is read afterwards because the call rebuilt it.
        final byte[] samples = decode(data, -1, new DctCoder());
        final int count = components.size();
        final BufferedImage image;
        // The grey sample array is width * height bytes in row order, the same layout as the new
        // image's raster, so it is copied in one step.
        if (count == 1) {
            image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
            System.arraycopy(samples, 0, ((DataBufferByte) image.getRaster().getDataBuffer()).getData(), 0, samples.length);
        } else {
            image = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
            final byte[] bgr = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
            // Adobe writes CMYK inverted, so each stored value is already 255 - ink
            final boolean inverted = adobeTransform != -1;
            // p steps over count source samples a pixel and q over the three bytes of a BGR pixel.
            for (int p = 0, q = 0; q < bgr.length; p += count, q += 3) {
                if (count == 4) {
                    // k ends up as 255 minus the ink, and so does c below, so their product over
                    // 255 is the remaining light; for example an inverted cyan sample 200 with K
                    // sample 128 gives red 200 * 128 / 255 = 100.
                    int k = samples[p + 3] & 255;
                    if (!inverted) {
                        k = 255 - k;
                    }
                    for (int i = 0; i < 3; i++) {
                        final int c = inverted ? samples[p + i] & 255 : 255 - (samples[p + i] & 255);
                        // Channel i goes to q + 2 - i because the raster stores blue first: cyan's
                        // result becomes red, magenta's green, yellow's blue.
                        bgr[q + 2 - i] = (byte) (c * k / 255);
                    }
                } else {
                    // Three-component samples arrive as R, G, B and are swapped into B, G, R.
                    bgr[q] = samples[p + 2];
                    bgr[q + 1] = samples[p + 1];
                    bgr[q + 2] = samples[p];
                }
            }
        }
        return image;
    }

    /** offset of the sample (x, y) of a component in its block-ordered output */
    private static int sampleOffset(final DctBlock comp, final int x, final int y) {
        // Blocks are stored in rows of blocksPerLine + 1 blocks of 64 samples each; for
        // blocksPerLine 3 and (x, y) = (10, 9) this is block row 1, column 1, so 64 * 5 + 8 + 2 =
        // 330.
        return 64 * ((comp.blocksPerLine + 1) * (y >> 3) + (x >> 3)) + ((y & 7) << 3) + (x & 7);
    }

    /**
     * Interpolates a subsampled component between its sample centres, the sample at (x, y) covering
     * the area from x * f to (x + 1) * f of the image for the subsampling factor f.
     */
    private void upsample(final DctBlock comp, final byte[] out, final int c, final int count) {
        // Index of the last real sample column, ceil(width * h / maxH) - 1; width 17 with h 1 and
        // maxH 2 gives 8, so the padding beyond it is never read.
        final int lastX = (width * comp.hSamples + maxH - 1) / maxH - 1;
        final int lastY = (height * comp.vSamples + maxV - 1) / maxV - 1;
        final float fx = (float) comp.hSamples / maxH;
        final float fy = (float) comp.vSamples / maxV;
        final byte[] samples = comp.output;
        int p = c;
        for (int y = 0; y < height; y++) {
            // Maps the output pixel centre to component coordinates; with factor 0.5, y 0 maps to
            // 0, y 1 to 0.25 and y 3 to 1.25, and values below 0 are held at the first row.
            final float sy = Math.max(0, (y + 0.5f) * fy - 0.5f);
            final int y0 = Math.min((int) sy, lastY);
            final int y1 = Math.min(y0 + 1, lastY);
            // The weight comes from sy itself, so when y0 is held at lastY and y1 equals y0 the
            // blend simply repeats the last row.
            final float wy = sy - (int) sy;
            for (int x = 0; x < width; x++) {
                final float sx = Math.max(0, (x + 0.5f) * fx - 0.5f);
                final int x0 = Math.min((int) sx, lastX);
                final int x1 = Math.min(x0 + 1, lastX);
                final float wx = sx - (int) sx;
                final float top = (samples[sampleOffset(comp, x0, y0)] & 255) * (1 - wx) + (samples[sampleOffset(comp, x1, y0)] & 255) * wx;
                final float bottom = (samples[sampleOffset(comp, x0, y1)] & 255) * (1 - wx) + (samples[sampleOffset(comp, x1, y1)] & 255) * wx;
                out[p] = (byte) clamp(top * (1 - wy) + bottom * wy);
                p += count;
            }
        }
    }

    private static int clamp(final float value) {
        // Rounds to nearest and clamps to 0..255, so converted or interpolated values outside that
        // range saturate.
        final int v = Math.round(value);
        return v < 0 ? 0 : v > 255 ? 255 : v;
    }

    /** reads every marker segment and scan, then turns the coefficients into samples */
    private void readFrame(final byte[] data, final DctCoder coder) throws Exception {
        // The stream must start with the SOI marker FF D8.
        if (data.length < 4 || (data[0] & 255) != 0xFF || (data[1] & 255) != 0xD8) {
            throw new Exception("Not a JPEG stream");
        }
        // Reset so an APP14 flag from an earlier stream decoded by this instance does not carry
        // over; the restart interval starts at 0 (none) for every stream.
        adobeTransform = -1;
        int restartInterval = 0;
        int pos = 2;
        boolean frameRead = false;
        // Needs the marker pair and its two length bytes inside the array before a segment is
        // read.
        while (pos + 3 < data.length) {
            // Bytes outside a marker are skipped one at a time until the next FF.
            if ((data[pos] & 255) != 0xFF) {
                pos++;
                continue;
            }
            final int marker = data[pos + 1] & 255;
            // Fill bytes, stuffed zeros, RST0-RST7 and TEM carry no length field, so only one byte
            // is stepped over.
            if (marker == 0xFF || marker == 0 || marker >= 0xD0 && marker <= 0xD7 || marker == 0x01) {
                pos++;
                continue;
            }
            if (marker == 0xD9) {
                break;
            }
            // The length counts its own two bytes but not the marker, so the payload runs from pos
            // + 4 to pos + 2 + length.
            final int length = readShort(data, pos + 2);
            final int start = pos + 4;
            final int end = pos + 2 + length;
            switch (marker) {
                // SOF0, SOF1 and SOF2 (baseline, extended and progressive Huffman) are decoded;
                // the lossless, hierarchical and arithmetic-coded processes below are rejected.
                case 0xC0, 0xC1, 0xC2 -> {
                    readStartOfFrame(data, start, marker == 0xC2);
                    frameRead = true;
                }
                case 0xC3, 0xC5, 0xC6, 0xC7, 0xC9, 0xCA, 0xCB, 0xCD, 0xCE, 0xCF ->
                        throw new Exception("JPEG process 0x" + Integer.toHexString(marker) + " is not supported");
                case 0xC4 -> readHuffmanTables(data, start, end);
                case 0xDB -> readQuantTables(data, start, end);
                // The DRI value applies to every scan read after it.
                case 0xDD -> restartInterval = readShort(data, start);
                case 0xEE -> {
                    // APP14 payload: the five bytes of the Adobe identifier, then version, flags0
                    // and flags1 of two bytes each, so the transform byte sits at offset 11.
                    if (length >= 12 && data[start] == 'A' && data[start + 1] == 'd' && data[start + 2] == 'o'
                            && data[start + 3] == 'b' && data[start + 4] == 'e') {
                        adobeTransform = data[start + 11] & 255;
                    }
                }
                case 0xDA -> {
                    if (!frameRead) {
                        throw new Exception("JPEG scan before frame header");
                    }
                    // readScan returns the position after the entropy-coded data, which lies past
                    // the header's end, so the loop resumes there instead of at end.
                    pos = readScan(data, start, end, restartInterval);
                    continue;
                }
                default -> {
                }
            }
            pos = end;
        }
        if (!frameRead) {
            throw new Exception("JPEG has no frame header");
        }
        // Runs only after all scans, so coefficients refined by several progressive scans are
        // complete before the transform.
        for (final DctBlock comp : components) {
            comp.quant = quantTables[comp.quantTable];
            if (comp.quant == null) {
                throw new Exception("JPEG quantisation table " + comp.quantTable + " missing");
            }
            // Only the blocks covering the component's own size are transformed; the extra blocks
            // allocated for MCU padding are not.
            for (int row = 0; row < comp.blocksPerColumn; row++) {
                for (int col = 0; col < comp.blocksPerLine; col++) {
                    coder.transform(comp, ScanDecoder.offsetOf(comp, row, col));
                }
            }
        }
    }

    private void readStartOfFrame(final byte[] data, final int start, final boolean progressive) throws Exception {
        // Only 8-bit sample precision is accepted.
        if ((data[start] & 255) != 8) {
            throw new Exception("JPEG precision " + (data[start] & 255) + " is not supported");
        }
        // Frame header layout: precision, height, width, component count, then three bytes per
        // component: id, sampling factors, quantisation table.
        height = readShort(data, start + 1);
        width = readShort(data, start + 3);
        final int count = data[start + 5] & 255;
        // A zero height, width or component count is rejected here, before any buffer is sized.
        if (width == 0 || height == 0 || count == 0) {
            throw new Exception("JPEG frame has no size");
        }
        // Cleared so a second frame header replaces the components instead of adding to them.
        components.clear();
        maxH = 1;
        maxV = 1;
        for (int i = 0; i < count; i++) {
            final int p = start + 6 + i * 3;
            final DctBlock comp = new DctBlock();
            comp.id = data[p] & 255;
            // Factors of zero are raised to 1 so the divisions by maxH and maxV below stay valid.
            comp.hSamples = Math.max(1, (data[p + 1] & 255) >> 4);
            comp.vSamples = Math.max(1, data[p + 1] & 15);
            comp.quantTable = data[p + 2] & 3;
            maxH = Math.max(maxH, comp.hSamples);
            maxV = Math.max(maxV, comp.vSamples);
            components.add(comp);
        }
        if (count == 1) { // a single component is never interleaved: one block is one MCU
            components.get(0).hSamples = 1;
            components.get(0).vSamples = 1;
            maxH = 1;
            maxV = 1;
        }
        frame.progressive = progressive;
        // MCU counts are rounded up; width 100 with maxH 2 gives (100 + 15) / 16 = 7 MCUs a row.
        frame.mcusPerLine = (width + 8 * maxH - 1) / (8 * maxH);
        frame.mcusPerColumn = (height + 8 * maxV - 1) / (8 * maxV);
        for (final DctBlock comp : components) {
            // The component's size in samples, rounded up: width 100, h 1, maxH 2 gives 50
            // samples, so 7 blocks a line.
            final int w = (width * comp.hSamples + maxH - 1) / maxH;
            final int h = (height * comp.vSamples + maxV - 1) / maxV;
            comp.blocksPerLine = (w + 7) >> 3;
            comp.blocksPerColumn = (h + 7) >> 3;
            // Allocates one block row more than the larger of the component's own rows and the MCU
            // rows, rows one block wider than blocksPerLine to match sampleOffset, and mcusPerLine
            // * hSamples more blocks after them.
            final int rows = Math.max(comp.blocksPerColumn, frame.mcusPerColumn * comp.vSamples) + 1;
            final int blocks = (comp.blocksPerLine + 1) * rows + frame.mcusPerLine * comp.hSamples;
            comp.data = new short[64 * blocks];
            comp.output = new byte[64 * blocks];
        }
    }

    private void readQuantTables(final byte[] data, int pos, final int end) {
        while (pos < end) {
            // The high nibble chooses 8-bit entries (0) or 16-bit big-endian entries (any other
            // value); the low two bits are the table id.
            final int precision = (data[pos] & 255) >> 4;
            final int id = data[pos] & 3;
            pos++;
            final int[] table = new int[64];
            for (int i = 0; i < 64; i++) {
                if (precision == 0) {
                    table[ZIGZAG_ORDER[i]] = data[pos++] & 255;
                } else {
                    table[ZIGZAG_ORDER[i]] = readShort(data, pos);
                    pos += 2;
                }
            }
            quantTables[id] = table;
        }
    }

    private void readHuffmanTables(final byte[] data, int pos, final int end) {
        // A table needs at least its class and id byte and sixteen code-length counts.
        while (pos + 17 <= end) {
            final int tableClass = (data[pos] & 255) >> 4;
            final int id = data[pos] & 3;
            int symbol = pos + 17;
            final HuffmanNode root = new HuffmanNode();
            // Codes are canonical: consecutive within a length and shifted left when the length
            // grows; counts 0, 1, 5 for lengths 1 to 3 give 00 and then 010, 011, 100, 101, 110.
            int code = 0;
            for (int length = 1; length <= 16; length++) {
                final int count = data[pos + length] & 255;
                for (int i = 0; i < count; i++) {
                    addCode(root, code, length, data[symbol++] & 255);
                    code++;
                }
                code <<= 1;
            }
            // Class 0 is a DC table; any other class is stored as AC.
            if (tableClass == 0) {
                dcTables[id] = root;
            } else {
                acTables[id] = root;
            }
            // The next table in the same segment starts right after this table's symbols.
            pos = symbol;
        }
    }

    private static void addCode(final HuffmanNode root, final int code, final int length, final int value) {
        HuffmanNode node = root;
        // Walks the bits from the most significant down to bit 1, creating inner nodes as needed;
        // the last bit picks the leaf, so code 010 of length 3 goes left, right, then leaf at
        // child 0.
        for (int bit = length - 1; bit > 0; bit--) {
            final int b = (code >> bit) & 1;
            if (node.children[b] == null) {
                node.children[b] = new HuffmanNode();
            }
            node = node.children[b];
        }
        node.children[code & 1] = new HuffmanNode(value);
    }

    /** reads a scan header and decodes the scan; returns the position after the scan data */
    private int readScan(final byte[] data, final int start, final int end, final int restartInterval) {
        // Scan header: component count, then per component its id and a byte with the DC table in
        // the high nibble and the AC table in the low nibble.
        final int count = data[start] & 255;
        final List<DctBlock> scan = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            final int id = data[start + 1 + i * 2] & 255;
            final int tables = data[start + 2 + i * 2] & 255;
            // Components are matched by id; an id not in the frame adds nothing, so the scan list
            // can be shorter than count.
            for (final DctBlock comp : components) {
                if (comp.id == id) {
                    comp.dcTable = dcTables[tables >> 4 & 3];
                    comp.acTable = acTables[tables & 3];
                    scan.add(comp);
                }
            }
        }
        // Spectral start, spectral end, then successive approximation high and low nibbles; a
        // baseline scan has 0, 63 and 0.
        final int p = start + 1 + count * 2;
        final int spectralStart = data[p] & 255;
        final int spectralEnd = data[p + 1] & 255;
        final int approx = data[p + 2] & 255;
        return new ScanDecoder(data).decodeScan(end, frame, scan, restartInterval, spectralStart, spectralEnd,
                approx >> 4, approx & 15);
    }

    /**
     * Reads a big-endian unsigned 16-bit value.
     */
    private static int readShort(final byte[] data, final int pos) {
        return (data[pos] & 255) << 8 | data[pos + 1] & 255;
    }
}
