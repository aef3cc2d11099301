package org.jpedal.parser;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jpedal.io.ObjectList;
import org.jpedal.model.objects.PdfKeyPairIterator;
import org.jpedal.pdf.objects.PdfObject;

/**
 * The resources of the page or form being decoded: for each resource name, the raw value of its entry
 * (a reference such as "12 0 R" or a direct dictionary), by kind. Also the fonts already built for the
 * page and the colour spaces used on it.
 */
public final class StreamViewer {

    public static final int FONT = 0;
    public static final int COLORSPACE = 1;
    public static final int XOBJECT = 2;
    public static final int EXTGSTATE = 3;
    public static final int PATTERN = 4;
    public static final int SHADING = 5;
    public static final int PROPERTIES = 6;

    /** resource dictionary keys, in the order of the kinds above */
    private static final int[] KEYS = {373243460, 2087749783, 979194486, -1938465939, 1146450818, 878474856, -2089186617};

    /** raw values of the page's fonts, images, forms and patterns, kept for the inspector */
    public final Map<String, byte[]> fontStreams = new HashMap<>();
    public final Map<String, byte[]> imageStreams = new HashMap<>();
    public final Map<String, byte[]> formStreams = new HashMap<>();
    public final Map<String, byte[]> patternStreams = new HashMap<>();

    /** name of an /ExtGState entry to its raw value */
    public final Map<String, byte[]> graphicsStates = new HashMap<>();

    /** name of a /Pattern entry to its raw value */
    public final Map<String, byte[]> patterns = new HashMap<>();

    /** fonts built for the page, by resource name */
    public final Map<String, Object> fontsInUse = new HashMap<>();

    /** name of a /Font entry to its raw value */
    public final Map<String, byte[]> rawFontData = new HashMap<>();

    /** fonts named by the resources and not built yet */
    public final Set<String> pendingFonts = new HashSet<>();

    /** font name to the resource name of the font built for it */
    public final Map<String, String> substitutions = new HashMap<>();

    @SuppressWarnings("unchecked")
    private final Map<String, byte[]>[] resources = new Map[KEYS.length];

    /** values recorded while decoding, by kind: the ids of the colour spaces used (kind 1) */
    private final Map<Integer, Set<Integer>> stored = new HashMap<>();

    public StreamViewer() {
        for (int i = 0; i < KEYS.length; i++) {
            resources[i] = new HashMap<>();
        }
        resources[FONT] = rawFontData;
        resources[EXTGSTATE] = graphicsStates;
        resources[PATTERN] = patterns;
    }

    /**
     * Adds the entries of a /Resources dictionary; they replace entries of the same name. With clear set
     * the entries held before are dropped first.
     */
    public void readResources(final PdfObject res, final boolean clear, final ObjectList reader) {
        if (clear) {
            for (final Map<String, byte[]> kind : resources) {
                kind.clear();
            }
            fontsInUse.clear();
            pendingFonts.clear();
        }
        if (res == null) {
            return;
        }
        if (res.getObjectReader() == null) {
            res.setObjectReader(reader);
        }
        for (int kind = 0; kind < KEYS.length; kind++) {
            final PdfObject dict = res.getDictionary(KEYS[kind]);
            if (dict == null) {
                continue;
            }
            final PdfKeyPairIterator pairs = dict.getKeyPairs();
            while (pairs.hasMore()) {
                final String name = pairs.getKey();
                final byte[] value = pairs.getValue();
                resources[kind].put(name, value);
                if (kind == FONT) {
                    fontsInUse.remove(name);
                    pendingFonts.add(name);
                    fontStreams.put(name, value);
                } else if (kind == XOBJECT) {
                    imageStreams.put(name, value);
                } else if (kind == PATTERN || kind == SHADING) {
                    patternStreams.put(name, value);
                }
                pairs.next();
            }
        }
    }

    /** the raw value of a resource of the given kind, or null */
    public Object readObject(final int kind, final String name) {
        return resources[kind].get(name);
    }

    public byte[] getXObject(final String name) {
        return resources[XOBJECT].get(name);
    }

    /** records a value met while decoding, such as the id of a colour space used (kind 1, key "x") */
    public void storeValue(final int kind, final int value, final String key) {
        stored.computeIfAbsent(kind, k -> new HashSet<>()).add(value);
    }

    /** the values recorded under a kind, empty if none */
    public Set<Integer> getValue(final int kind) {
        return stored.getOrDefault(kind, new HashSet<>());
    }

    /** the resources held, to be put back after a nested form has added its own */
    @SuppressWarnings("unchecked")
    Map<String, byte[]>[] saveResources() {
        final Map<String, byte[]>[] copy = new Map[KEYS.length];
        for (int i = 0; i < KEYS.length; i++) {
            copy[i] = new HashMap<>(resources[i]);
        }
        return copy;
    }

    void restoreResources(final Map<String, byte[]>[] saved) {
        for (final Map.Entry<String, byte[]> font : resources[FONT].entrySet()) {
            if (saved[FONT].get(font.getKey()) != font.getValue()) {
                fontsInUse.remove(font.getKey());
            }
        }
        for (int i = 0; i < KEYS.length; i++) {
            resources[i].clear();
            resources[i].putAll(saved[i]);
        }
    }
}
