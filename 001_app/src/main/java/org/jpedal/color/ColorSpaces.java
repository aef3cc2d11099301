/*
 * Builds a PdfColorSpace from the items of a /ColorSpace value by resolving the first item,
 * hashing its name with PdfTypes.keyId and switching on the result. Base, alternate and nested
 * spaces come from recursive calls that pass a single item. A placeholder PdfObject carries the
 * source's object reader, so that resolveValue and createChild can follow references. Indexed
 * spaces come back as their base space with a lookup table set. Separation and DeviceN spaces wrap
 * a tint function around their alternate space. An empty or unresolvable value gives DeviceGray,
 * and an unknown name gives DeviceRGB.
 */
package org.jpedal.color;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jpedal.codec.DecoderBase;
import org.jpedal.codec.FontSource;
import app.image.AbstractImageWriter;
import org.jpedal.model.objects.PdfTypes;
import org.jpedal.objects.pdf.PdfArray;
import org.jpedal.pdf.objects.PdfObject;
import org.jpedal.utils.ErrorLog;

/**
 * Builds the colour space a /ColorSpace value names: a device name, or an array such as
 * [/ICCBased 5 0 R], [/Indexed /DeviceRGB 255 <...>], [/Separation /Spot /DeviceCMYK 7 0 R] or
 * [/DeviceN [/C /M] /DeviceCMYK 8 0 R], with references read through the document reader.
 */
public final class ColorSpaces {

    private static final int DEVICE_GRAY = 1568372915, DEVICE_RGB = 1785221209, DEVICE_CMYK = 1498837125,
            CAL_GRAY = 391471749, CAL_RGB = 1008872003, LAB = 1847602, ICC = 1247168582, INDEXED = 895578984,
            SEPARATION = -2073385820, DEVICE_N = 960981604, PATTERN = 1146450818, G = 23, RGB = 2234130, CMYK = 320678171, I = 25;

    /**
     * Only the static methods are used; no instance is made.
     */
    private ColorSpaces() {
    }

    /**
     * @param source the document the value was read from (may be null for direct values)
     * @param values the /ColorSpace value: a name, an array, or a reference to one
     */
    public static PdfColorSpace getColorSpaceInstance(final FontSource source, final PdfArray values) {
        // The cursor is rewound before reading, so every item is collected wherever the caller
        // left it. It is rewound again afterwards, so later readers start at the first item.
        values.resetToStart();
        final List<byte[]> items = new ArrayList<>();
        while (values.hasMore()) {
            items.add(values.nextBytes(true));
        }
        values.resetToStart();
        return items.isEmpty() ? new DeviceGrayColorSpace() : create(source, items);
    }

    private static PdfColorSpace create(final FontSource source, final List<byte[]> items) {
        // The placeholder is the parent that createChild hangs dictionaries, streams and functions
        // from. With a null source, no reader is set here.
        final PdfObject holder = new PdfObject("1 0 R");
        if (source != null) {
            holder.setObjectReader(source.getObjectReader());
        }
        // The first item may be a reference and is resolved first. A null or empty result falls
        // back to DeviceGray.
        final byte[] first = DecoderBase.resolveValue(holder.getObjectReader(), items.get(0));
        if (first == null || first.length == 0) {
            return new DeviceGrayColorSpace();
        }
        // A reference to a whole array resolves to bytes starting with '['. Those bytes are split
        // into items and dispatched again; for example, "5 0 R" holding [/ICCBased 6 0 R] is
        // handled like the direct array.
        if (first[0] == '[') {
            return create(source, DecoderBase.readArray(first, 0));
        }
        // A first item that is not a name gets id -1, which reaches the default case: DeviceRGB
        // with a log entry.
        final int id = first[0] == '/' ? PdfTypes.keyId(DecoderBase.parseName(first, 0)) : -1;
        switch (id) {
            case DEVICE_GRAY:
            case G:
                return new DeviceGrayColorSpace();
            case DEVICE_RGB:
            case RGB:
                return new DefaultColorSpace();
            case DEVICE_CMYK:
            case CMYK:
                return new DeviceCMYKColorSpace();
            case CAL_GRAY:
            case CAL_RGB:
            case LAB:
                // The id tells CalibratedColorSpace which of the three spaces it is. The parameter
                // dictionary is optional, and null is passed when the array has one item.
                return new CalibratedColorSpace(id, items.size() > 1 ? dictionary(holder, items.get(1)) : null);
            case ICC:
                // ICCBased expects the profile stream as its second item.
                return createICC(source, holder, dictionary(holder, items.get(1)));
            case INDEXED:
            case I: {
                // In [/Indexed base hival lookup], the base is built from item 1 and the table
                // from item 3; item 2 is not read. The base object itself is returned, so getId
                // reports the base space's id.
                final PdfColorSpace base = create(source, Collections.singletonList(items.get(1)));
                base.setLookupTable(lookup(holder, items.get(3)));
                return base;
            }
            case SEPARATION: {
                // In [/Separation name alternate tint], the alternate comes from item 2 and the
                // tint from item 3. The single component has the domain 0..1.
                final PdfColorSpace alternate = create(source, Collections.singletonList(items.get(2)));
                return new SeparationColorSpace(function(source, holder, items.get(3)), new float[]{0, 1}, alternate);
            }
            case DEVICE_N: {
                // The colorant names give the component count: an array gives its size, and
                // anything else counts as one. For example, [/C /M] gives count 2 and the domain
                // {0, 1, 0, 1}, from which DeviceNColorSpace takes componentCount 2.
                final byte[] names = DecoderBase.resolveValue(holder.getObjectReader(), items.get(1));
                final int count = names[0] == '[' ? DecoderBase.readArray(names, 0).size() : 1;
                final float[] domain = new float[count * 2];
                for (int i = 0; i < count; i++) {
                    domain[2 * i + 1] = 1;
                }
                final PdfColorSpace alternate = create(source, Collections.singletonList(items.get(2)));
                return new DeviceNColorSpace(function(source, holder, items.get(3)), domain, alternate);
            }
            case PATTERN:
                // [/Pattern base] also builds the underlying space; a bare /Pattern passes null.
                return new PatternColorSpace(source, items.size() > 1 ? create(source, Collections.singletonList(items.get(1))) : null);
            default:
                ErrorLog.writeLog("Colour space " + new String(first, java.nio.charset.StandardCharsets.ISO_8859_1)
                        + " not handled; DeviceRGB used");
                return new DefaultColorSpace();
        }
    }

    /**
     * Resolves raw into a child of the holder; createICC handles a null result.
     */
    private static PdfObject dictionary(final PdfObject holder, final byte[] raw) {
        return DecoderBase.createChild(holder, 2087749783, raw);
    }

    /** the profile, or when it cannot be read the /Alternate space, or the device space of /N components */
    private static PdfColorSpace createICC(final FontSource source, final PdfObject holder, final PdfObject stream) {
        // A missing profile stream gives DeviceRGB.
        if (stream == null) {
            return new DefaultColorSpace();
        }
        try {
            // The profile is kept when its component count matches stream.getInt(30), or when that
            // value is -1. A mismatch, or a RuntimeException while parsing, falls through to the
            // alternates below.
            final PdfColorSpace icc = new ICCColorSpace(stream.getDecodedStream());
            if (icc.componentCount == stream.getInt(30) || stream.getInt(30) == -1) {
                return icc;
            }
        } catch (final RuntimeException e) {
            ErrorLog.writeLog("ICC profile not used: " + e.getMessage());
        }
        // A single alternate element is dispatched as it is. Several elements are joined back into
        // one array value that create splits again; for example, {"/CalRGB", "9 0 R"} becomes
        // "[/CalRGB 9 0 R ]".
        final byte[][] alternate = stream.getKeyArray(2054519176);
        if (alternate != null) {
            final List<byte[]> items = new ArrayList<>();
            Collections.addAll(items, alternate);
            return create(source, items.size() == 1 ? items : Collections.singletonList(toArray(alternate)));
        }
        // This is the last fallback, chosen by the same value: 1 gives gray, 4 gives CMYK and any
        // other value gives RGB.
        switch (stream.getInt(30)) {
            case 1:
                return new DeviceGrayColorSpace();
            case 4:
                return new DeviceCMYKColorSpace();
            default:
                return new DefaultColorSpace();
        }
    }

    /** the elements written back as one array value */
    private static byte[] toArray(final byte[][] items) {
        // ISO-8859-1 maps each byte to one char and back, so the raw bytes survive the round trip.
        // The space left before ']' is harmless to the array reader.
        final StringBuilder text = new StringBuilder("[");
        for (final byte[] item : items) {
            text.append(new String(item, java.nio.charset.StandardCharsets.ISO_8859_1)).append(' ');
        }
        return text.append(']').toString().getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    /** the lookup table of an Indexed space: a string, or a stream */
    private static byte[] lookup(final PdfObject holder, final byte[] raw) {
        final byte[] value = DecoderBase.resolveValue(holder.getObjectReader(), raw);
        // A literal string '(' or hex string '<' (but not a '<<' dictionary) is parsed as string
        // bytes. Anything else is read as a stream, and a stream without data gives an empty
        // table.
        if (value != null && (value[0] == '(' || value[0] == '<' && (value.length < 2 || value[1] != '<'))) {
            return DecoderBase.parseString(value, 0);
        }
        final PdfObject stream = DecoderBase.createChild(holder, 1060856191, raw);
        final byte[] data = stream == null ? null : stream.getDecodedStream();
        return data == null ? new byte[0] : data;
    }

    private static ColorMapping function(final FontSource source, final PdfObject holder, final byte[] raw) {
        // Without a tint function object, IllegalArgumentException propagates out of create.
        final PdfObject functionObj = DecoderBase.createChild(holder, 1518239089, raw);
        if (functionObj == null) {
            throw new IllegalArgumentException("no tint transform");
        }
        return AbstractImageWriter.createFunction(functionObj, source);
    }
}
