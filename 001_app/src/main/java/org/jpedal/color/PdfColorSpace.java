package org.jpedal.color;

import java.awt.image.BufferedImage;
import java.util.Map;

import org.jpedal.codec.ImageHelper;
import org.jpedal.objects.TextMatrix;

/**
 * Base of the colour spaces: holds the current colour as a paint and the colour-space id (the
 * hashed name, such as DeviceGray 1568372915 or DeviceRGB 1785221209), and converts colour values
 * and image samples to RGB. An Indexed space is its base space with a lookup table set.
 */
public class PdfColorSpace implements Cloneable {

    /** current colour; black until a colour is set */
    PdfPaint paint = new PdfColor(0, 0, 0);

    /** number of colour components */
    public int componentCount = 1;

    private int type;

    /** pattern names of the resources to their raw values, read by the Pattern space */
    public Map<String, byte[]> patterns;

    /** graphics state as it was when this colour space was chosen; patterns take its colours */
    public TextMatrix textMatrix;

    /** Indexed: the base colour values of each index, componentCount bytes an entry */
    private byte[] lookupTable;

    public final int getId() {
        return type;
    }

    public final void setType(final int type) {
        this.type = type;
    }

    /**
     * Copy kept by q, so colour values set in place later do not reach the saved state.
     */
    public PdfColorSpace copy() {
        try {
            // Shallow: the copy shares the lookup table, patterns and paint object; the setters
            // here replace paint rather than change it.
            return (PdfColorSpace) clone();
        } catch (final CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public PdfPaint getColor() {
        return paint;
    }

    /**
     * Sets the current colour from a packed RGB value.
     */
    public void setRGB(final int rgb) {
        paint = new PdfColor(rgb);
    }

    /** sets the paint itself, such as the default colours of a pattern cell */
    public void setSource(final PdfPaint source) {
        paint = source;
    }

    /** back to black, the initial colour */
    public void reset() {
        paint = new PdfColor(0, 0, 0);
    }

    /** sets the colour from operands given as text, in component order */
    public void setColor(final String[] values) {
        final float[] floats = new float[values.length];
        for (int i = 0; i < values.length; i++) {
            floats[i] = Float.parseFloat(values[i]);
        }
        setColor(floats);
    }

    public void setColor(final float[] values) {
        setColorValues(values);
    }

    /** sets the colour from its component values (an index for an Indexed space) */
    public void setColorValues(float[] values) {
        if (lookupTable != null) {
            values = applyLookup(values);
        }
        // Indexed values become base colour values first, then packed RGB.
        paint = new PdfColor(toRGB(values));
    }

    /**
     * Packed RGB of component values in 0..1: by their number, gray, RGB or CMYK; the colour
     * spaces replace it with their own conversion.
     */
    int toRGB(final float[] values) {
        switch (values.length) {
            case 1:
                return gray(values[0]);
            case 3:
                return rgb(values[0], values[1], values[2]);
            case 4:
                return cmyk(values);
            default:
                // Any other count gives black.
                return 0;
        }
    }

    static int gray(final float value) {
        final int g = toByte(value);
        // 0xRRGGBB with three equal channels.
        return g << 16 | g << 8 | g;
    }

    static int rgb(final float r, final float g, final float b) {
        return toByte(r) << 16 | toByte(g) << 8 | toByte(b);
    }

    static int cmyk(final float[] v) {
        // c = 0.5 and k = 0.5 give red (0.5)(0.5) = 0.25, which is 64.
        final float k = 1 - v[3];
        return rgb((1 - v[0]) * k, (1 - v[1]) * k, (1 - v[2]) * k);
    }

    static int toByte(final float value) {
        // Clamps and rounds: 0.5 gives 128, and NaN gives 0.
        return value <= 0 ? 0 : value >= 1 ? 255 : (int) (value * 255 + 0.5f);
    }

    public byte[] getLookupTable() {
        return lookupTable;
    }

    /** makes this the base of an Indexed space */
    public void setLookupTable(final byte[] lookupTable) {
        this.lookupTable = lookupTable;
    }

    /** the base colour values of the index in values[0] */
    public float[] applyLookup(final float[] values) {
        final float[] base = new float[componentCount];
        // Negative indices clamp to entry 0; index 2 with 3 components starts at byte 6; bytes
        // past the table's end stay 0.
        final int start = Math.max(0, (int) values[0]) * componentCount;
        for (int i = 0; i < componentCount && start + i < lookupTable.length; i++) {
            base[i] = (lookupTable[start + i] & 255) / 255f;
        }
        return base;
    }

    /** sample value of component i as a colour value: 0..255 to 0..1 */
    float scaleSample(final int component, final int value) {
        return value / 255f;
    }

    /** RGB palette of 256 entries of 3 bytes from entries of componentCount bytes */
    public byte[] convertIndexToRGB(final byte[] index) {
        final byte[] rgb = new byte[256 * 3];
        // At most 256 entries, as an 8-bit index reaches no further; a partial last entry is
        // dropped and missing entries stay black.
        final int entries = Math.min(256, index.length / componentCount);
        final float[] values = new float[componentCount];
        for (int i = 0; i < entries; i++) {
            for (int j = 0; j < componentCount; j++) {
                // Table bytes pass through scaleSample, so a Lab table gets its ranges.
                values[j] = scaleSample(j, index[i * componentCount + j] & 255);
            }
            final int color = toRGB(values);
            rgb[i * 3] = (byte) (color >> 16);
            rgb[i * 3 + 1] = (byte) (color >> 8);
            rgb[i * 3 + 2] = (byte) color;
        }
        return rgb;
    }

    /** 8-bit samples (or indices) to 3 bytes RGB per pixel */
    public byte[] dataToRGBByteArray(final byte[] data, final int width, final int height) {
        final int pixels = width * height;
        final byte[] out = new byte[pixels * 3];
        if (lookupTable != null) {
            final byte[] palette = convertIndexToRGB(lookupTable);
            for (int p = 0; p < pixels && p < data.length; p++) {
                // Each sample is an index; the palette always has 256 entries, so any byte is in
                // range.
                System.arraycopy(palette, (data[p] & 255) * 3, out, p * 3, 3);
            }
            return out;
        }
        final float[] values = new float[componentCount];
        // The key packs up to four 8-bit samples into 32 bits; with more components it would lose
        // samples, so caching is off.
        final boolean cache = componentCount <= 4;
        int last = 0;
        int lastKey = 0;
        boolean first = true;
        // Stops at the last whole pixel in the data; pixels with no data stay black.
        for (int p = 0; p < pixels && (p + 1) * componentCount <= data.length; p++) {
            int key = 0;
            for (int j = 0; j < componentCount; j++) {
                final int v = data[p * componentCount + j] & 255;
                values[j] = scaleSample(j, v);
                key = key << 8 | v;
            }
            // runs of one colour, common in images, are converted once
            if (first || !cache || key != lastKey) {
                last = toRGB(values);
                lastKey = key;
                first = false;
            }
            out[p * 3] = (byte) (last >> 16);
            out[p * 3 + 1] = (byte) (last >> 8);
            out[p * 3 + 2] = (byte) last;
        }
        return out;
    }

    /** 8-bit samples (or indices) as an RGB image */
    public BufferedImage dataToImage(final byte[] data, final int width, final int height) {
        final BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        image.setData(ImageHelper.createRaster(dataToRGBByteArray(data, width, height), width, height));
        return image;
    }
}
