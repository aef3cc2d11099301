package org.jpedal.render.image;

import app.color.palette.Jpeg2000Decoder;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.apache.pdfbox.jbig2.JBIG2ImageReader;
import org.apache.pdfbox.jbig2.JBIG2ImageReaderSpi;

import org.jpedal.codec.DctCoder;
import org.jpedal.codec.DecoderBase;
import org.jpedal.codec.FontResources;
import org.jpedal.codec.FontSource;
import org.jpedal.color.ColorSpaces;
import org.jpedal.color.DefaultColorSpace;
import org.jpedal.color.DeviceCMYKColorSpace;
import org.jpedal.color.DeviceGrayColorSpace;
import org.jpedal.color.PdfColorSpace;
import org.jpedal.model.ObjectCache;
import org.jpedal.model.objects.PdfTypes;
import org.jpedal.objects.TextMatrix;
import org.jpedal.objects.pdf.PdfArray;
import org.jpedal.parser.StreamViewer;
import org.jpedal.pdf.objects.PdfObject;
import org.jpedal.render.ImageSettings;
import org.jpedal.render.ImageTarget;
import org.jpedal.utils.ErrorLog;

/**
 * Decodes PDF images: samples of 1, 2, 4, 8 or 16 bits (or a DCT stream) are unpacked through
 * /Decode, converted by the image's colour space, and given an alpha channel from /ImageMask,
 * /Mask or /SMask.
 */
public final class ImageDecoder {

    public static final int WIDTH = 959726687, HEIGHT = 959926393, BITS = -1344207655, IMAGE_MASK = 1516403337,
            MASK = 489767739, SMASK = 489767774, DECODE = 859785322, COLOR_SPACE = 2087749783,
            FILTER = 1011108731, DECODE_PARMS = 1888135062, MATTE = 826557522, COLOR_TRANSFORM = -1263544861,
            K = 27, COLUMNS = 1162902911, ROWS = 574572355, BLACK_IS_1 = 1297445940, BYTE_ALIGN = -823077984,
            JBIG2_GLOBALS = 1314558361;

    private final FontSource fontSource;
    private final StreamViewer streamViewer;
    private final TextMatrix gs;
    private final FontResources imageCache;
    private final ObjectCache objectCache;
    private ImageSettings settings = new ImageSettings();
    private ImageTarget target = new ImageTarget();

    /**
     * @param imageCount number of images drawn before on the page
     * @param streamViewer the page resources a named colour space of an inline image is looked up in, or null
     * @param gs the graphics state whose fill colour paints stencil masks, or null for black
     * @param imageCache document-wide cache of decoded images by name, or null
     * @param objectCache the page's cache of decoded images by name, or null
     * @param lastImageName the name of the image drawn before, or null
     */
    public ImageDecoder(final int imageCount, final FontSource fontSource, final StreamViewer streamViewer, final TextMatrix gs,
                        final FontResources imageCache, final ObjectCache objectCache, final String lastImageName) {
        this.fontSource = fontSource;
        this.streamViewer = streamViewer;
        this.gs = gs;
        this.imageCache = imageCache;
        this.objectCache = objectCache;
    }

    /**
     * Must not be null: decode calls it on every image.
     */
    public void setImageSettings(final ImageSettings settings) {
        this.settings = settings;
    }

    public void setImageTarget(final ImageTarget target) {
        this.target = target;
    }

    /**
     * Without a graphics state stencils paint black.
     */
    private int fillRGB() {
        return gs == null ? 0 : gs.fillColor.getColor().getRGB();
    }

    /** number of samples per pixel of an image: 1 for a stencil or an Indexed space */
    public int getComponentCount(final PdfObject image) {
        // A stencil counts as one sample even when it has a /ColorSpace.
        if (image.getBoolean(IMAGE_MASK)) {
            return 1;
        }
        final PdfColorSpace cs = colorSpace(image, null);
        // An Indexed space has one index sample per pixel, whatever its base space.
        return cs.getLookupTable() != null ? 1 : cs.componentCount;
    }

    /** the image's colour space; a named one of an inline image comes from the page resources */
    private PdfColorSpace colorSpace(final PdfObject image, final PdfObject resources) {
        PdfArray values = image.getArray(COLOR_SPACE);
        if (values == null) {
            return new DeviceGrayColorSpace();
        }
        // Only a single-name entry is looked up as a named resource; an array such as an Indexed
        // definition is passed on as is.
        final String name = values.size() == 1 ? values.nextString(false) : null;
        if (name != null && name.startsWith("/")) {
            Object resource = null;
            // Explicit resources take precedence over the StreamViewer; with neither, the name
            // reaches ColorSpaces unresolved.
            if (resources != null) {
                final PdfObject spaces = resources.getDictionary(COLOR_SPACE);
                final PdfArray named = spaces == null ? null : spaces.getArray(PdfTypes.keyId(name.substring(1)));
                resource = named == null ? null : named.nextBytes(false);
            } else if (streamViewer != null) {
                resource = streamViewer.readObject(StreamViewer.COLORSPACE, name.substring(1));
            }
            // A resource that is not raw bytes leaves the name unresolved.
            if (resource instanceof byte[]) {
                values = new PdfArray(new byte[][]{(byte[]) resource});
            }
        }
        return ColorSpaces.getColorSpaceInstance(fontSource, values);
    }

    /**
     * Decodes an image dictionary and its data (with the non-image filters applied) into an RGB
     * image, or an ARGB one when it is a stencil or has a mask, sized by the image settings and
     * drawn on the image target; null when it cannot be decoded. An image decoded before under the
     * same name is given again (no name: not kept).
     *
     * @param resources page resources a named colour space is looked up in, or null to use the StreamViewer
     */
    public BufferedImage decode(final PdfObject image, final String name, final byte[] data, final PdfObject resources) {
        final boolean stencil = image.getBoolean(IMAGE_MASK);
        // A stencil takes its colour from the fill, so its key carries the fill RGB. Example:
        // "Im1" under opaque black gives "Im1_-16777216", and the same mask under another fill
        // colour is a separate entry.
        final String key = name == null ? null : name + (stencil ? "_" + fillRGB() : "");
        BufferedImage decoded = key == null || objectCache == null ? null : (BufferedImage) objectCache.get(key);
        // Stencils are kept only in the page cache, never the document-wide one.
        if (decoded == null && key != null && !stencil && imageCache != null && imageCache.isCached(key)) {
            decoded = imageCache.getImage(key);
        }
        if (decoded == null) {
            decoded = decodeSamples(image, data, resources);
            if (decoded != null && key != null) {
                if (objectCache != null) {
                    objectCache.put(key, decoded);
                }
                if (imageCache != null && !stencil) {
                    imageCache.storeImage(key, decoded, false);
                }
            }
        }
        if (decoded == null) {
            return null;
        }
        // The caches hold the image as decoded, so the settings are applied again on every call,
        // cached or not.
        final BufferedImage shown = settings.prepare(decoded, target.getMatrix());
        target.draw(shown, name);
        return shown;
    }

    private BufferedImage decodeSamples(final PdfObject image, byte[] data, final PdfObject resources) {
        final int width = image.getInt(WIDTH);
        final int height = image.getInt(HEIGHT);
        // Missing data or a non-positive size gives null before any filter runs.
        if (data == null || width <= 0 || height <= 0) {
            return null;
        }
        final boolean stencil = image.getBoolean(IMAGE_MASK);
        // A stencil is always 1 bit per sample and has no colour space.
        int bits = stencil ? 1 : image.getInt(BITS);
        PdfColorSpace cs = stencil ? null : colorSpace(image, resources);
        final String filter = imageFilter(image);
        if (filter != null) {
            final PdfObject parms = imageParms(image);
            try {
                switch (filter) {
                    // The DCT result is taken as 8-bit samples whatever /BitsPerComponent says.
                    case "DCTDecode", "DCT" -> {
                        final int transform = parms == null ? -1 : parms.getInt(COLOR_TRANSFORM);
                        data = new app.image.core.jpeg.ImageDecoder().decode(data, transform, new DctCoder());
                        bits = 8;
                    }
                    case "CCITTFaxDecode", "CCF" -> {
                        data = decodeFax(data, parms, width, height);
                        bits = 1;
                    }
                    case "JPXDecode" -> {
                        data = new Jpeg2000Decoder().decodeRaw(data);
                        bits = 8;
                        // without /ColorSpace the components say which device space
                        final int count = data.length / Math.max(1, width * height);
                        if (!stencil && image.getArray(COLOR_SPACE) == null) {
                            cs = count >= 4 ? new DeviceCMYKColorSpace() : count == 3 ? new DefaultColorSpace() : new DeviceGrayColorSpace();
                        }
                    }
                    case "JBIG2Decode" -> {
                        data = decodeJbig2(data, parms == null ? null : parms.getDictionary(JBIG2_GLOBALS), width, height);
                        bits = 1;
                    }
                    default -> {
                        ErrorLog.log(filter + " images are not decoded: " + image.getObjectRef());
                        return null;
                    }
                }
            } catch (final Exception e) {
                ErrorLog.log(filter + " image " + image.getObjectRef() + " not decoded: " + e.getMessage());
                return null;
            }
        }
        // A missing or zero /BitsPerComponent is read as 8.
        if (bits <= 0) {
            bits = 8;
        }
        final boolean indexed = cs != null && cs.getLookupTable() != null;
        final int components = stencil || indexed ? 1 : cs.componentCount;
        final float[] decode = image.getFloatArray(DECODE);
        final byte[] samples = unpack(data, width, height, components, bits, decode, indexed);

        int[] argb = new int[width * height];
        if (stencil) {
            // sample 0 paints in the fill colour, 1 leaves the page as it is
            final int color = fillRGB() & 0xFFFFFF;
            for (int p = 0; p < argb.length; p++) {
                argb[p] = samples[p] == 0 ? 0xFF000000 | color : 0;
            }
            // Returned at once: /Mask and /SMask are not applied to a stencil.
            return toImage(argb, width, height, true);
        }
        // The loop below reads three bytes per pixel from this array.
        final byte[] rgb = cs.dataToRGBByteArray(samples, width, height);
        for (int p = 0; p < argb.length; p++) {
            argb[p] = 0xFF000000 | (rgb[p * 3] & 255) << 16 | (rgb[p * 3 + 1] & 255) << 8 | rgb[p * 3 + 2] & 255;
        }
        // The colour key is tested on the filtered data, not the unpacked samples, so its ranges
        // are in /BitsPerComponent units: with 4 bits, a range of 0 to 3 hides samples 0 to 3.
        boolean alpha = applyColorKey(image, data, width, height, components, bits, argb);
        // An array /Mask is a colour key, handled just above; only a stream /Mask is taken as an
        // explicit mask.
        final PdfObject mask = image.getRawValue(MASK) instanceof byte[] && isArray((byte[]) image.getRawValue(MASK))
                ? null : image.getDictionary(MASK);
        final PdfObject smask = image.getDictionary(SMASK);
        // a mask finer than the image is applied at its own resolution
        int outWidth = width;
        int outHeight = height;
        for (final PdfObject m : new PdfObject[]{mask, smask}) {
            if (m != null) {
                outWidth = Math.max(outWidth, m.getInt(WIDTH));
                outHeight = Math.max(outHeight, m.getInt(HEIGHT));
            }
        }
        if (outWidth != width || outHeight != height) {
            final int[] larger = new int[outWidth * outHeight];
            for (int y = 0, p = 0; y < outHeight; y++) {
                for (int x = 0; x < outWidth; x++, p++) {
                    // Nearest-neighbour upscaling: with width 100 and outWidth 400, x 0 to 3 all
                    // read source column 0. Long keeps y * height from overflowing.
                    larger[p] = argb[(int) ((long) y * height / outHeight) * width + (int) ((long) x * width / outWidth)];
                }
            }
            argb = larger;
        }
        // The explicit mask is applied before the soft mask; once any step reports alpha, the
        // result is ARGB.
        if (mask != null) {
            alpha |= applyMask(mask, false, outWidth, outHeight, argb);
        }
        if (smask != null) {
            alpha |= applyMask(smask, true, outWidth, outHeight, argb);
        }
        // With no mask the alpha bytes are all 255, which TYPE_INT_RGB ignores.
        return toImage(argb, outWidth, outHeight, alpha);
    }

    private boolean isArray(final byte[] raw) {
        final byte[] value = DecoderBase.resolveValue(fontSource == null ? null : fontSource.getObjectReader(), raw);
        // A null or empty value counts as not an array.
        return value != null && value.length > 0 && value[0] == '[';
    }

    /** the /DecodeParms of the image's last filter, or null */
    private static PdfObject imageParms(final PdfObject image) {
        final Object[] list = image.getObjectArray(DECODE_PARMS);
        // In a filter chain the last filter's parms are used; a non-dictionary entry gives null. A
        // single-entry list falls through to getDictionary.
        if (list != null && list.length > 1) {
            return list[list.length - 1] instanceof PdfObject ? (PdfObject) list[list.length - 1] : null;
        }
        return image.getDictionary(DECODE_PARMS);
    }

    /**
     * CCITT fax data (Group 3 one- or two-dimensional, or Group 4 by /K) as rows of 1-bit samples,
     * read by the JDK's TIFF reader from a TIFF wrapped around the data; 0 is black unless /BlackIs1.
     */
    private static byte[] decodeFax(final byte[] data, final PdfObject parms, final int width, final int height) throws Exception {
        // K below -1 is taken as -1; any negative K selects Group 4.
        final int k = parms == null ? 0 : Math.max(-1, parms.getInt(K));
        // A missing or non-positive /Columns or /Rows falls back to the image size.
        final int columns = parms == null || parms.getInt(COLUMNS) <= 0 ? width : parms.getInt(COLUMNS);
        final int rows = parms == null || parms.getInt(ROWS) <= 0 ? height : parms.getInt(ROWS);
        final boolean blackIs1 = parms != null && parms.getBoolean(BLACK_IS_1);
        final boolean byteAlign = parms != null && parms.getBoolean(BYTE_ALIGN);
        // All the data forms a single strip: rows per strip is the row count, and the byte count
        // is the whole input.
        final int[][] tags = {{256, columns}, {257, rows}, {258, 1}, {259, k < 0 ? 4 : 3}, {262, 0}, {273, 0},
                {277, 1}, {278, rows}, {279, data.length}, {k < 0 ? 293 : 292, (k > 0 ? 1 : 0) | (byteAlign && k >= 0 ? 4 : 0)}};
        // Header, entry count, 12 bytes per entry, and next-directory offset. Example: 10 tags
        // give 8 + 2 + 120 + 4 = 134, where the data begins.
        final int dataOffset = 8 + 2 + tags.length * 12 + 4;
        final ByteBuffer tiff = ByteBuffer.allocate(dataOffset + data.length).order(ByteOrder.LITTLE_ENDIAN);
        // TIFF header: little-endian "II", magic 42, and the first directory at offset 8, right
        // after the header.
        tiff.put((byte) 'I').put((byte) 'I').putShort((short) 42).putInt(8).putShort((short) tags.length);
        for (final int[] tag : tags) {
            // The strip offset is always the data position computed above, not the value in the
            // table.
            final int value = tag[0] == 273 ? dataOffset : tag[1];
            final boolean isShort = tag[0] == 258 || tag[0] == 259 || tag[0] == 262 || tag[0] == 277;
            // Each entry is a tag, a type (3 SHORT, 4 LONG), count 1, and a 4-byte value field;
            // SHORT values are left-justified and padded.
            tiff.putShort((short) tag[0]).putShort((short) (isShort ? 3 : 4)).putInt(1);
            if (isShort) {
                tiff.putShort((short) value).putShort((short) 0);
            } else {
                tiff.putInt(value);
            }
        }
        // Next-directory offset 0 ends the list; the fax data follows at dataOffset.
        tiff.putInt(0).put(data);
        final BufferedImage fax;
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(tiff.array()))) {
            // next() throws when no TIFF reader is registered; that reaches the catch in
            // decodeSamples.
            final ImageReader reader = ImageIO.getImageReadersByFormatName("tiff").next();
            reader.setInput(in);
            fax = reader.read(0);
            reader.dispose();
        }
        return toBits(fax, columns, rows, blackIs1);
    }

    /** a two-colour image as rows of 1-bit samples, black 1 when blackIs1 and 0 otherwise */
    private static byte[] toBits(final BufferedImage image, final int columns, final int rows, final boolean blackIs1) {
        final int rowBytes = (columns + 7) / 8;
        final byte[] out = new byte[rowBytes * rows];
        // Bounded by both the requested size and the decoded image, so a smaller decode leaves the
        // remaining bits 0.
        for (int y = 0; y < Math.min(rows, image.getHeight()); y++) {
            for (int x = 0; x < Math.min(columns, image.getWidth()); x++) {
                // Only pure black counts as black; any other colour counts as white.
                final boolean black = (image.getRGB(x, y) & 0xFFFFFF) == 0;
                // The bit is set for black pixels when blackIs1 and for non-black pixels
                // otherwise. Example: x 10 sets 0x20 in byte 1 of its row.
                if (black == blackIs1) {
                    out[y * rowBytes + (x >> 3)] |= (byte) (0x80 >> (x & 7));
                }
            }
        }
        return out;
    }

    /**
     * JBIG2 data, after the segments of its /JBIG2Globals stream, as rows of 1-bit samples with 0
     * for black.
     */
    private byte[] decodeJbig2(final byte[] data, final PdfObject globals, final int width, final int height) throws Exception {
        byte[] stream = data;
        final byte[] shared = globals == null ? null
                : fontSource == null ? globals.getDecodedStream() : fontSource.readStream(globals, true, true, false, false, false, null);
        // The global segments are placed before the image's own, in one stream for the reader.
        if (shared != null) {
            stream = new byte[shared.length + data.length];
            System.arraycopy(shared, 0, stream, 0, shared.length);
            System.arraycopy(data, 0, stream, shared.length, data.length);
        }
        final BufferedImage decoded;
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(stream))) {
            final ImageReader reader = new JBIG2ImageReader(new JBIG2ImageReaderSpi());
            reader.setInput(in);
            decoded = reader.read(0);
            reader.dispose();
        }
        return toBits(decoded, width, height, false);
    }

    /** DCTDecode, JPXDecode, CCITTFaxDecode or JBIG2Decode when the image's last filter is one of them */
    private static String imageFilter(final PdfObject image) {
        final byte[][] filters = image.getKeyArray(FILTER);
        if (filters == null || filters.length == 0) {
            return null;
        }
        // Only the last filter decides; a leading slash and padding are stripped.
        final String name = new String(filters[filters.length - 1], StandardCharsets.ISO_8859_1).trim();
        final String plain = name.startsWith("/") ? name.substring(1) : name;
        switch (plain) {
            case "DCTDecode", "DCT", "JPXDecode", "CCITTFaxDecode", "CCF", "JBIG2Decode":
                return plain;
            default:
                return null;
        }
    }

    /**
     * One byte per sample with /Decode applied: for an Indexed space the index, else the value
     * scaled to 0..255.
     */
    static byte[] unpack(final byte[] data, final int width, final int height, final int components,
                         final int bits, final float[] decode, final boolean indexed) {
        final int count = width * height * components;
        // A /Decode with fewer than two values per component is ignored entirely.
        final boolean hasDecode = decode != null && decode.length >= 2 * components;
        // This path returns the input array itself, not a copy, and it may be longer than width *
        // height * components.
        if (bits == 8 && !hasDecode && data.length >= count) {
            return data;
        }
        final int max = (1 << bits) - 1;
        final int rowBytes = (width * components * bits + 7) / 8;
        final byte[] out = new byte[count];
        final float[] low = new float[components];
        final float[] span = new float[components];
        for (int c = 0; c < components; c++) {
            low[c] = hasDecode ? decode[2 * c] : 0;
            // Without /Decode, indices map to 0..max and other values to 0..1; a Decode of 1 0
            // inverts. Example: 4 bits, sample 5, no Decode: 5 / 15 * 255 = 85.
            span[c] = hasDecode ? decode[2 * c + 1] - decode[2 * c] : indexed ? max : 1;
        }
        int p = 0;
        for (int y = 0; y < height; y++) {
            // Each row starts on a byte boundary. Example: width 5, one component, 1 bit gives 1
            // byte per row.
            final int row = y * rowBytes;
            for (int i = 0; i < width * components; i++, p++) {
                final int v = sample(data, row, i, bits);
                final int c = i % components;
                final float value = low[c] + span[c] * v / max;
                final int b = indexed ? Math.round(value) : Math.round(value * 255);
                // Clamped because /Decode can map values outside 0..1.
                out[p] = (byte) (b < 0 ? 0 : b > 255 ? 255 : b);
            }
        }
        return out;
    }

    /** the i-th sample of a row of packed samples (16-bit samples whole), 0 past the data */
    private static int sample(final byte[] data, final int row, final int i, final int bits) {
        switch (bits) {
            case 8: {
                final int pos = row + i;
                return pos < data.length ? data[pos] & 255 : 0;
            }
            case 16: {
                final int pos = row + 2 * i;
                // Two bytes, high byte first; the whole 0..65535 value is returned, and unpack
                // scales it by max.
                return pos + 1 < data.length ? (data[pos] & 255) << 8 | data[pos + 1] & 255 : 0;
            }
            default: {
                final int bit = i * bits;
                final int pos = row + (bit >> 3);
                // Samples are packed from the high bit. Example: 2 bits, i 1 starts at bit 2, so
                // the shift is 8 - 2 - 2 = 4.
                return pos < data.length ? (data[pos] & 255) >> (8 - bits - (bit & 7)) & (1 << bits) - 1 : 0;
            }
        }
    }

    /** /Mask as an array of ranges: pixels whose every sample lies in its range are not painted */
    private boolean applyColorKey(final PdfObject image, final byte[] data, final int width, final int height,
                                  final int components, final int bits, final int[] argb) {
        final Object raw = image.getRawValue(MASK);
        if (!(raw instanceof byte[]) || !isArray((byte[]) raw)) {
            return false;
        }
        final int[] ranges = image.getIntArray(MASK);
        // A min and max are needed for each component; with fewer, nothing is hidden.
        if (ranges == null || ranges.length < 2 * components) {
            return false;
        }
        final int rowBytes = (width * components * bits + 7) / 8;
        for (int y = 0, p = 0; y < height; y++) {
            for (int x = 0; x < width; x++, p++) {
                boolean inside = true;
                for (int c = 0; c < components && inside; c++) {
                    final int v = sample(data, y * rowBytes, x * components + c, bits);
                    inside = v >= ranges[2 * c] && v <= ranges[2 * c + 1];
                }
                if (inside) {
                    argb[p] = 0;
                }
            }
        }
        // Returns true even when no pixel matched, so the image still gets an alpha channel.
        return true;
    }

    /**
     * Applies an explicit mask (a stencil: 0 painted, 1 not) or a soft mask (gray levels as alpha),
     * each sampled to the size of the image.
     */
    private boolean applyMask(final PdfObject mask, final boolean soft, final int width, final int height, final int[] argb) {
        final byte[] data = fontSource == null ? mask.getDecodedStream()
                : fontSource.readStream(mask, true, true, false, false, false, null);
        final int maskWidth = mask.getInt(WIDTH);
        final int maskHeight = mask.getInt(HEIGHT);
        if (data == null || maskWidth <= 0 || maskHeight <= 0) {
            return false;
        }
        // A stencil mask is always 1 bit; a soft mask with no depth is read as 1 bit.
        final int bits = soft ? Math.max(1, mask.getInt(BITS)) : 1;
        final byte[] values = unpack(data, maskWidth, maskHeight, 1, bits, mask.getFloatArray(DECODE), false);
        final float[] matte = soft ? mask.getFloatArray(MATTE) : null;
        for (int y = 0, p = 0; y < height; y++) {
            // Nearest-neighbour sampling of the mask to the image size. The long arithmetic keeps
            // y * maskHeight from overflowing.
            final int row = (int) ((long) y * maskHeight / height) * maskWidth;
            for (int x = 0; x < width; x++, p++) {
                final int v = values[row + (int) ((long) x * maskWidth / width)] & 255;
                // Explicit mask: sample 0 is opaque and 1 is transparent. Soft mask: the gray
                // value is the alpha.
                final int a = soft ? v : v == 0 ? 255 : 0;
                int color = argb[p] & 0xFFFFFF;
                // Matte is applied only to soft masks and only where alpha is above 0, which also
                // keeps unmultiply from dividing by zero.
                if (matte != null && matte.length >= 3 && a > 0) {
                    color = unmultiply(color, matte, a);
                }
                // This multiplies the alpha already there, so the colour key, /Mask and /SMask
                // combine. Example: alpha 255 and a mask value of 128 give 128.
                argb[p] = (argb[p] >>> 24) * a / 255 << 24 | color;
            }
        }
        return true;
    }

    /** undoes the premultiplication of a colour by the soft mask against its /Matte colour */
    private static int unmultiply(final int color, final float[] matte, final int alpha) {
        int result = 0;
        for (int c = 0; c < 3; c++) {
            final int m = Math.round(matte[c] * 255);
            final int v = color >> (16 - 8 * c) & 255;
            // Example: matte 0, stored value 64, alpha 128 gives 0 + 64 * 255 / 128 = 127.
            final int u = m + (v - m) * 255 / alpha;
            result |= (u < 0 ? 0 : u > 255 ? 255 : u) << (16 - 8 * c);
        }
        return result;
    }

    private static BufferedImage toImage(final int[] argb, final int width, final int height, final boolean alpha) {
        final BufferedImage image = new BufferedImage(width, height, alpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        // argb must hold exactly width * height pixels; it is copied straight into the raster's
        // int buffer.
        System.arraycopy(argb, 0, ((DataBufferInt) image.getRaster().getDataBuffer()).getData(), 0, argb.length);
        return image;
    }
}
