package org.jpedal.parser.image;

import app.image.format.option.EncoderParams;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.jpedal.clip.RenderTarget;
import org.jpedal.codec.DctCoder;
import org.jpedal.codec.DecoderBase;
import org.jpedal.codec.FontResources;
import org.jpedal.codec.FontSource;
import org.jpedal.color.ColorSpaces;
import org.jpedal.color.DeviceGrayColorSpace;
import org.jpedal.color.PdfColorSpace;
import org.jpedal.model.ObjectCache;
import org.jpedal.objects.TextMatrix;
import org.jpedal.objects.pdf.PdfArray;
import org.jpedal.parser.RenderState;
import org.jpedal.parser.StreamViewer;
import org.jpedal.pdf.PageOffsets;
import org.jpedal.pdf.objects.PdfObject;
import org.jpedal.store.DecodeObserver;
import org.jpedal.utils.ErrorLog;

/**
 * Draws the images of a content stream: image XObjects (Do) and inline images (BI ... ID ... EI).
 * The samples (1, 2, 4, 8 or 16 bits, or a DCT stream) are unpacked through /Decode, converted by
 * the image's colour space, and given an alpha channel from /ImageMask, /Mask or /SMask.
 */
public abstract class ImageProcessor {

    static final int WIDTH = 959726687, HEIGHT = 959926393, BITS = -1344207655, IMAGE_MASK = 1516403337,
            MASK = 489767739, SMASK = 489767774, DECODE = 859785322, COLOR_SPACE = 2087749783,
            FILTER = 1011108731, DECODE_PARMS = 1888135062, MATTE = 826557522, COLOR_TRANSFORM = -1263544861;

    /** inline image keys and their full names */
    private static final String[][] ABBREVIATIONS = {{"BPC", "BitsPerComponent"}, {"CS", "ColorSpace"},
            {"D", "Decode"}, {"DP", "DecodeParms"}, {"F", "Filter"}, {"H", "Height"}, {"W", "Width"},
            {"IM", "ImageMask"}, {"I", "Interpolate"}};

    final int imageCount;
    final FontSource fontSource;
    final DecodeObserver decodeObserver;
    final FontResources fontResources;
    final ObjectCache objectCache;
    final PageOffsets pageOffsets;

    String imageName;
    StreamViewer streamViewer;
    TextMatrix gs;
    boolean downsample;
    int pageMode;
    float scaling = 1;
    RenderTarget renderTarget;
    RenderState renderState;
    EncoderParams encoderParams;

    ImageProcessor(final int imageCount, final FontSource fontSource, final DecodeObserver decodeObserver,
                   final FontResources fontResources, final ObjectCache objectCache, final PageOffsets pageOffsets,
                   final String lastImageName) {
        this.imageCount = imageCount;
        this.fontSource = fontSource;
        this.decodeObserver = decodeObserver;
        this.fontResources = fontResources;
        this.objectCache = objectCache;
        this.pageOffsets = pageOffsets;
        this.imageName = lastImageName;
    }

    public void setStreamViewer(final StreamViewer streamViewer) {
        this.streamViewer = streamViewer;
    }

    public void setGraphicsState(final TextMatrix gs) {
        this.gs = gs;
    }

    public void setDownsample(final boolean downsample) {
        this.downsample = downsample;
    }

    public void setPageMode(final int pageMode) {
        this.pageMode = pageMode;
    }

    /** the page scaling, which a downsampling processor sizes images against */
    public void setImageSettings(final float scaling) {
        this.scaling = scaling;
    }

    public void setRenderTarget(final RenderTarget renderTarget) {
        this.renderTarget = renderTarget;
    }

    public void setRenderState(final RenderState renderState) {
        this.renderState = renderState;
    }

    public void setEncoderParams(final EncoderParams encoderParams) {
        this.encoderParams = encoderParams;
    }

    public String getImageName() {
        return imageName;
    }

    /** the image as it is drawn: a downsampling processor makes it smaller */
    abstract BufferedImage prepare(BufferedImage image);

    /**
     * Draws an image XObject (Do).
     *
     * @return the position to go on parsing from
     */
    public int processImage(final String name, final int fromPos, final PdfObject image) {
        imageName = name;
        final boolean stencil = image.getBoolean(IMAGE_MASK);
        final String key = image.getObjectRef() + (stencil ? "_" + fillRGB() : "");
        BufferedImage decoded = objectCache == null ? null : (BufferedImage) objectCache.get(key);
        if (decoded == null) {
            final byte[] data = fontSource.readStream(image, true, true, false, false, false, null);
            decoded = decode(image, data);
            if (decoded != null && objectCache != null) {
                objectCache.put(key, decoded);
            }
        }
        draw(decoded, name);
        return fromPos;
    }

    /**
     * Draws an inline image: its dictionary runs from markPosition (after BI) to the ID operator that
     * ends at fromPos, its data from the byte after ID up to EI.
     *
     * @return the position after EI
     */
    public int processInlineImage(final int fromPos, final int markPosition, final byte[] data, final int tokenCount) {
        final int dictEnd = Math.max(markPosition, fromPos - 2);
        final byte[] dict = expandKeys(data, markPosition, dictEnd);
        final PdfObject image = new PdfObject("1 0 R");
        if (fontSource != null) {
            image.setObjectReader(fontSource.getObjectReader());
        }
        image.setUnresolvedData(dict, 0);
        new DecoderBase(image.getObjectReader()).readObject(image);

        final int start = fromPos < data.length && isWhite(data[fromPos]) ? fromPos + 1 : fromPos;
        int end = -1;
        if (image.getKeyArray(FILTER) == null) {
            final int width = image.getInt(WIDTH);
            final int bits = image.getBoolean(IMAGE_MASK) ? 1 : image.getInt(BITS);
            final int length = (width * components(image) * bits + 7) / 8 * image.getInt(HEIGHT);
            if (length > 0 && start + length <= data.length) {
                end = start + length;
            }
        }
        final int ei = findEndImage(data, end == -1 ? start : end);
        if (end == -1) {
            end = ei;
        }
        final byte[] raw = new byte[Math.max(0, end - start)];
        System.arraycopy(data, start, raw, 0, raw.length);
        imageName = "inline" + imageCount;
        draw(decode(image, DecoderBase.decodeStream(image, raw)), imageName);
        return Math.min(data.length, ei + 2);
    }

    private void draw(final BufferedImage image, final String name) {
        if (image == null || renderTarget == null || gs == null) {
            return;
        }
        renderTarget.addImage(imageCount, prepare(image), gs, false, name, imageCount);
    }

    private int fillRGB() {
        return gs == null ? 0 : gs.fillColor.getColor().getRGB();
    }

    /** number of colour components of an inline image */
    private int components(final PdfObject image) {
        if (image.getBoolean(IMAGE_MASK)) {
            return 1;
        }
        final PdfColorSpace cs = colorSpace(image);
        return cs.getLookupTable() != null ? 1 : cs.componentCount;
    }

    /** position of the EI that ends inline data: EI after white space, followed by white space or the end */
    private static int findEndImage(final byte[] data, final int from) {
        for (int i = Math.max(1, from); i + 1 < data.length; i++) {
            if (data[i] == 'E' && data[i + 1] == 'I' && isWhite(data[i - 1])
                    && (i + 2 == data.length || isWhite(data[i + 2]))) {
                return i;
            }
        }
        return data.length;
    }

    private static boolean isWhite(final byte b) {
        return b == ' ' || b == '\n' || b == '\r' || b == '\t' || b == '\f' || b == 0;
    }

    /** the inline dictionary as "<< ... >>" with its abbreviated keys written out */
    private static byte[] expandKeys(final byte[] data, final int start, final int end) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes("<<".getBytes(StandardCharsets.ISO_8859_1));
        int depth = 0;
        boolean key = true;
        int i = start;
        while (i < end) {
            final byte b = data[i];
            if (isWhite(b)) {
                out.write(b);
                i++;
                continue;
            }
            int j = i + 1;
            if (b == '/') {
                while (j < end && !isWhite(data[j]) && "/[]<>()".indexOf(data[j]) < 0) {
                    j++;
                }
                String name = new String(data, i + 1, j - i - 1, StandardCharsets.ISO_8859_1);
                if (depth == 0 && key) {
                    for (final String[] pair : ABBREVIATIONS) {
                        if (pair[0].equals(name)) {
                            name = pair[1];
                        }
                    }
                }
                out.writeBytes(("/" + name).getBytes(StandardCharsets.ISO_8859_1));
                if (depth == 0) {
                    key = !key;
                }
                i = j;
                continue;
            }
            if (b == '[' || b == '<' && j < end && data[j] == '<') {
                depth++;
                if (b == '<') {
                    j++;
                }
            } else if (b == ']' || b == '>' && j < end && data[j] == '>' && depth > 0) {
                depth--;
                if (b == '>') {
                    j++;
                }
                if (depth == 0) {
                    key = true;
                }
            } else if (b == '(') {
                while (j < end && data[j] != ')') {
                    j += data[j] == '\\' ? 2 : 1;
                }
                j++;
                if (depth == 0) {
                    key = true;
                }
            } else {
                while (j < end && !isWhite(data[j]) && "/[]<>()".indexOf(data[j]) < 0) {
                    j++;
                }
                if (depth == 0) {
                    key = true;
                }
            }
            out.write(data, i, Math.min(j, end) - i);
            i = j;
        }
        out.writeBytes(">>".getBytes(StandardCharsets.ISO_8859_1));
        return out.toByteArray();
    }

    /** the image's colour space; a named one of an inline image comes from the page resources */
    private PdfColorSpace colorSpace(final PdfObject image) {
        PdfArray values = image.getArray(COLOR_SPACE);
        if (values == null) {
            return new DeviceGrayColorSpace();
        }
        if (streamViewer != null && values.size() == 1) {
            final String name = values.nextString(false);
            final Object resource = name == null ? null : streamViewer.readObject(StreamViewer.COLORSPACE, name.substring(1));
            if (resource instanceof byte[]) {
                values = new PdfArray(new byte[][]{(byte[]) resource});
            }
        }
        return ColorSpaces.getColorSpaceInstance(fontSource, values);
    }

    /**
     * Decodes an image dictionary and its data (with the non-image filters applied) into an RGB
     * image, or an ARGB one when it is a stencil or has a mask; null when it cannot be decoded.
     */
    BufferedImage decode(final PdfObject image, byte[] data) {
        final int width = image.getInt(WIDTH);
        final int height = image.getInt(HEIGHT);
        if (data == null || width <= 0 || height <= 0) {
            return null;
        }
        final boolean stencil = image.getBoolean(IMAGE_MASK);
        int bits = stencil ? 1 : image.getInt(BITS);
        final PdfColorSpace cs = stencil ? null : colorSpace(image);
        final String filter = imageFilter(image);
        if (filter != null) {
            if (!"DCTDecode".equals(filter) && !"DCT".equals(filter)) {
                ErrorLog.log(filter + " images are not decoded: " + image.getObjectRef());
                return null;
            }
            try {
                final PdfObject parms = image.getDictionary(DECODE_PARMS);
                final int transform = parms == null ? -1 : parms.getInt(COLOR_TRANSFORM);
                data = new app.image.core.jpeg.ImageDecoder().decode(data, transform, new DctCoder());
                bits = 8;
            } catch (final Exception e) {
                ErrorLog.log("JPEG image " + image.getObjectRef() + " not decoded: " + e.getMessage());
                return null;
            }
        }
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
            return toImage(argb, width, height, true);
        }
        final byte[] rgb = cs.dataToRGBByteArray(samples, width, height);
        for (int p = 0; p < argb.length; p++) {
            argb[p] = 0xFF000000 | (rgb[p * 3] & 255) << 16 | (rgb[p * 3 + 1] & 255) << 8 | rgb[p * 3 + 2] & 255;
        }
        boolean alpha = applyColorKey(image, data, width, height, components, bits, argb);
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
                    larger[p] = argb[(int) ((long) y * height / outHeight) * width + (int) ((long) x * width / outWidth)];
                }
            }
            argb = larger;
        }
        if (mask != null) {
            alpha |= applyMask(mask, false, outWidth, outHeight, argb);
        }
        if (smask != null) {
            alpha |= applyMask(smask, true, outWidth, outHeight, argb);
        }
        return toImage(argb, outWidth, outHeight, alpha);
    }

    private boolean isArray(final byte[] raw) {
        final byte[] value = DecoderBase.resolveValue(fontSource == null ? null : fontSource.getObjectReader(), raw);
        return value != null && value.length > 0 && value[0] == '[';
    }

    /** DCTDecode, JPXDecode, CCITTFaxDecode or JBIG2Decode when the image's last filter is one of them */
    private static String imageFilter(final PdfObject image) {
        final byte[][] filters = image.getKeyArray(FILTER);
        if (filters == null || filters.length == 0) {
            return null;
        }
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
        final boolean hasDecode = decode != null && decode.length >= 2 * components;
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
            span[c] = hasDecode ? decode[2 * c + 1] - decode[2 * c] : indexed ? max : 1;
        }
        int p = 0;
        for (int y = 0; y < height; y++) {
            final int row = y * rowBytes;
            for (int i = 0; i < width * components; i++, p++) {
                final int v = sample(data, row, i, bits);
                final int c = i % components;
                final float value = low[c] + span[c] * v / max;
                final int b = indexed ? Math.round(value) : Math.round(value * 255);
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
                return pos + 1 < data.length ? (data[pos] & 255) << 8 | data[pos + 1] & 255 : 0;
            }
            default: {
                final int bit = i * bits;
                final int pos = row + (bit >> 3);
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
        final int bits = soft ? Math.max(1, mask.getInt(BITS)) : 1;
        final byte[] values = unpack(data, maskWidth, maskHeight, 1, bits, mask.getFloatArray(DECODE), false);
        final float[] matte = soft ? mask.getFloatArray(MATTE) : null;
        for (int y = 0, p = 0; y < height; y++) {
            final int row = (int) ((long) y * maskHeight / height) * maskWidth;
            for (int x = 0; x < width; x++, p++) {
                final int v = values[row + (int) ((long) x * maskWidth / width)] & 255;
                final int a = soft ? v : v == 0 ? 255 : 0;
                int color = argb[p] & 0xFFFFFF;
                if (matte != null && matte.length >= 3 && a > 0) {
                    color = unmultiply(color, matte, a);
                }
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
            final int u = m + (v - m) * 255 / alpha;
            result |= (u < 0 ? 0 : u > 255 ? 255 : u) << (16 - 8 * c);
        }
        return result;
    }

    private static BufferedImage toImage(final int[] argb, final int width, final int height, final boolean alpha) {
        final BufferedImage image = new BufferedImage(width, height, alpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        System.arraycopy(argb, 0, ((DataBufferInt) image.getRaster().getDataBuffer()).getData(), 0, argb.length);
        return image;
    }
}
