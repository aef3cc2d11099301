package org.jpedal.font;

import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.fontbox.afm.FontMetrics;
import org.apache.fontbox.cmap.CMap;
import org.apache.fontbox.cmap.CMapParser;
import org.apache.pdfbox.io.RandomAccessReadBuffer;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.jpedal.codec.DecoderBase;
import org.jpedal.codec.FontSource;
import org.jpedal.font.glyph.FontCacheEntry;
import org.jpedal.font.glyph.FontState;
import org.jpedal.model.objects.PdfTypes;
import org.jpedal.pdf.objects.PdfObject;
import org.jpedal.utils.ErrorLog;

/**
 * A PDF font: reads the font dictionary (FirstChar and Widths, FontDescriptor, Encoding with Differences,
 * ToUnicode), gives the width and unicode text of each char code, and owns the glyph program (state) and the
 * glyph cache (cacheEntry) text is drawn from. This class itself serves Type1 and MMType1 fonts; a font that
 * is not embedded draws its glyphs in a substitute Java font.
 */
public class FontBase {

    static final int SUBTYPE = 1147962727, FONT_DESCRIPTOR = -1044665361, FONT_BBOX = 676429196,
            FONT_MATRIX = -2105119560, TYPE3 = 1228944679, TRUETYPE = 1217103210, CID_TYPE0 = -1684566726,
            CID_TYPE2 = -1684566724;
    static final int BASE_FONT = PdfTypes.keyId("BaseFont"), FIRST_CHAR = PdfTypes.keyId("FirstChar"),
            WIDTHS = PdfTypes.keyId("Widths"), ENCODING = PdfTypes.keyId("Encoding"),
            DIFFERENCES = PdfTypes.keyId("Differences"), BASE_ENCODING = PdfTypes.keyId("BaseEncoding"),
            TO_UNICODE = PdfTypes.keyId("ToUnicode"), FLAGS = PdfTypes.keyId("Flags"),
            MISSING_WIDTH = PdfTypes.keyId("MissingWidth"), FONT_FILE = PdfTypes.keyId("FontFile"),
            FONT_FILE2 = PdfTypes.keyId("FontFile2"), FONT_FILE3 = PdfTypes.keyId("FontFile3"),
            TYPE1 = PdfTypes.keyId("Type1");

    /** the glyph program */
    public FontState state = new FontState();

    /** the glyph program as lookups of single glyphs use it (the same as state once the font is read) */
    public FontState glyphs = state;

    /** status of the glyph program: FontState.LOADED once read, else the font type being read */
    public int loadStatus;

    /** the parsed glyph program */
    public Object result;

    /** path of a font file the glyphs are read from instead of an embedded program */
    public String fileName;

    public boolean noCache;

    public FontSource fontSource, pdfFile, source;

    public boolean loaded, fromFile, fontLoaded, embeddedFontUsed;

    /** the font bounding box, x1 y1 x2 y2 in glyph space (1000 units) */
    public float[] bounds = {0, 0, 1000, 1000};

    /** the /FontBBox of the font descriptor, or null */
    public float[] fontBBox;

    public boolean isEmbedded, isFontEmbedded, useHinting, isOpenType;

    public FontCacheEntry cacheEntry = new FontCacheEntry(true);

    /** path of a font file to load in place of an embedded program */
    public String fontFile;

    /** hashed /Subtype */
    public int fontType;

    public String baseFontName;

    /** glyph name to the set of char codes (Integer) that show it */
    public final Map<String, Set<Integer>> glyphSets = new HashMap<>();

    /** the largest glyph height of a Type3 font */
    public int maxAdvance;

    /** glyphs are drawn (the page is rendered), not only the text read */
    public boolean renderGlyphs = true;

    /** name of the /Encoding or its /BaseEncoding */
    public String encodingName;

    /** the font dictionary has an /Encoding */
    public boolean hasEncoding;

    /** the glyph cache as the font loader flushes it */
    public final GlyphCache glyphCache = new GlyphCache();

    /** widths of char codes (simple fonts) in 1000ths of text space, -1 where none is given */
    float[] widths;

    /** /MissingWidth (simple fonts) or /DW (composite fonts), 1000ths of text space */
    float defaultWidth = -1;

    /** code to glyph name, from the /Encoding */
    String[] glyphNames;

    /** the ToUnicode map */
    CMap toUnicode;

    /** CID to unicode of the Adobe character collection of a composite font */
    private CMap cidUnicode;

    /** /FontMatrix a of a Type3 font: glyph space to text space */
    float fontMatrixScale = 0.001f;

    /** /FontMatrix of a Type3 font */
    private float[] fontMatrix = {0.001f, 0, 0, 0.001f, 0, 0};

    int flags;

    boolean isCID, singleByte;

    /** the /Encoding CMap of a composite font */
    EncodingTable encodingTable;

    /** widths of the CIDs of a composite font in 1000ths of text space */
    private final Map<Integer, Float> cidWidths = new HashMap<>();

    private PdfObject dictionary;

    /** the name the font was loaded under */
    private String givenName;

    private FontState connected;

    /** flushes the glyph cache of the font */
    public final class GlyphCache {
        public void flush() {
            getCacheEntry().flush();
        }
    }

    public FontBase() {
    }

    public FontBase(final FontSource fontSource) {
        setFontSource(fontSource);
    }

    public void setFontSource(final FontSource fontSource) {
        this.fontSource = fontSource;
        this.pdfFile = fontSource;
        this.source = fontSource;
    }

    public void setSource(final FontSource fontSource) {
        setFontSource(fontSource);
    }

    /**
     * Reads a Type1 font: its dictionary and, when the page is rendered, its embedded program.
     */
    public void loadFont(final PdfObject pdfObject, final String substituteFontUsed, final boolean renderPage) {
        loadStatus = TYPE1;
        initFont(substituteFontUsed, renderPage);
        final PdfObject descriptor = pdfObject.getDictionary(FONT_DESCRIPTOR);
        readDescriptor(descriptor);
        setResources(pdfObject);
        readEncoding(pdfObject, descriptor);
        if (renderPage && descriptor != null) {
            final PdfObject program = findFontFile(descriptor);
            final byte[] data = program == null ? null : readStreamData(program);
            if (data != null) {
                loadStatus = state.readFontData(pdfFile, data, null);
                state.setEncodingData(buildEncoding(false));
                loaded = loadStatus == FontState.LOADED;
                state.setLoaded(loaded);
                result = state.getResult();
            }
        }
        readBounds(pdfObject, true);
        if (renderPage) {
            applyGlyphs(state.glyphs, 1);
        }
    }

    /**
     * @param substituteFontUsed path of a font file to use in place of the font, or a name
     */
    public void initFont(final String substituteFontUsed, final boolean renderPage) {
        renderGlyphs = renderPage;
        givenName = substituteFontUsed;
        if (substituteFontUsed != null && fileName == null && new File(substituteFontUsed).isFile()) {
            fileName = substituteFontUsed;
        }
    }

    /**
     * Reads /Flags, /FontBBox and /MissingWidth of a font descriptor (or of a Type3 font dictionary).
     */
    public void readDescriptor(final PdfObject descriptor) {
        if (descriptor == null) {
            return;
        }
        flags = descriptor.getInt(FLAGS);
        final float[] box = descriptor.getFloatArray(FONT_BBOX);
        if (box != null && box.length == 4) {
            fontBBox = box;
        }
        if (descriptor.getRawValue(MISSING_WIDTH) != null) {
            defaultWidth = descriptor.getFloatNumber(MISSING_WIDTH);
        }
        isFontEmbedded |= descriptor.getRawValue(FONT_FILE) != null || descriptor.getRawValue(FONT_FILE2) != null
                || descriptor.getRawValue(FONT_FILE3) != null;
    }

    /**
     * Keeps the font dictionary, and takes the font name and type from it.
     */
    public void setResources(final PdfObject fontDictionary) {
        dictionary = fontDictionary;
        if (baseFontName == null) {
            baseFontName = fontDictionary.getName(BASE_FONT);
        }
        if (baseFontName == null) {
            // a font known only by name
            baseFontName = givenName;
        }
        if (fontType == 0) {
            fontType = fontDictionary.getConstant(SUBTYPE);
        }
    }

    /**
     * Reads /Encoding (a name, or a dictionary with /BaseEncoding and /Differences) and /ToUnicode.
     */
    public void readEncoding(final PdfObject font, final PdfObject descriptor) {
        final PdfObject encoding = font.getDictionary(ENCODING);
        encodingName = encoding != null ? encoding.getName(BASE_ENCODING) : font.getName(ENCODING);
        hasEncoding = font.getRawValue(ENCODING) != null;

        final int base;
        if ("WinAnsiEncoding".equals(encodingName)) {
            base = GlyphNameTable.WIN_ANSI;
        } else if ("MacRomanEncoding".equals(encodingName)) {
            base = GlyphNameTable.MAC_ROMAN;
        } else if ("StandardEncoding".equals(encodingName)
                || (flags & 4) == 0 && (!isFontEmbedded || fontType == TRUETYPE) && fontType != TYPE3) {
            // a non-symbolic font without a base encoding uses StandardEncoding, unless its program has its own
            base = GlyphNameTable.STANDARD;
        } else {
            base = -1;
        }
        final String[] names = base < 0 ? new String[256] : GlyphNameTable.getEncoding(base).clone();

        final Object[] differences = encoding == null ? null : encoding.getObjectArray(DIFFERENCES);
        if (differences != null) {
            int code = 0;
            for (final Object item : differences) {
                if (item instanceof Number) {
                    code = ((Number) item).intValue();
                } else if (item instanceof String && code >= 0 && code < 256) {
                    names[code++] = (String) item;
                }
            }
        }
        if (base >= 0 || differences != null) {
            glyphNames = names;
            for (int code = 0; code < 256; code++) {
                if (names[code] != null) {
                    glyphSets.computeIfAbsent(names[code], k -> new HashSet<>()).add(code);
                }
            }
        }
        readToUnicode(font);
    }

    void readToUnicode(final PdfObject font) {
        final PdfObject map = font.getDictionary(TO_UNICODE);
        final byte[] data = map == null ? null : readStreamData(map);
        if (data != null) {
            try {
                toUnicode = new CMapParser().parse(new RandomAccessReadBuffer(data));
            } catch (final IOException | RuntimeException e) {
                ErrorLog.writeLog("Exception " + e + " reading ToUnicode map");
            }
        }
    }

    /** the decoded data of a stream */
    byte[] readStreamData(final PdfObject stream) {
        final byte[] data = pdfFile != null ? pdfFile.readStream(stream, true, true, false, false, false, null) : null;
        return data != null ? data : stream.getDecodedStream();
    }

    /**
     * @return the embedded program of a font descriptor (/FontFile, /FontFile2 or /FontFile3), or null
     */
    public PdfObject findFontFile(final PdfObject descriptor) {
        for (final int key : new int[]{FONT_FILE, FONT_FILE2, FONT_FILE3}) {
            final PdfObject program = descriptor.getDictionary(key);
            if (program != null) {
                return program;
            }
        }
        return null;
    }

    /**
     * Reads /FirstChar and /Widths (a standard 14 font that is not embedded and has none takes the widths of
     * the glyphs its encoding names), and the bounds of the glyphs.
     *
     * @param textWidths the widths are in 1000ths of text space; false for Type3 fonts, whose widths are in
     *                   glyph space and go through /FontMatrix
     */
    public void readBounds(final PdfObject font, final boolean textWidths) {
        if (!textWidths) {
            final float[] matrix = font.getFloatArray(FONT_MATRIX);
            if (matrix != null && matrix.length == 6 && matrix[0] != 0) {
                fontMatrixScale = matrix[0];
                fontMatrix = matrix;
            }
        }
        final float scale = textWidths ? 1 : fontMatrixScale * 1000;
        final float[] given = font.getFloatArray(WIDTHS);
        final FontMetrics metrics = given != null || isFontEmbedded ? null : Standard14Fonts.getAFM(getFontName());
        if (given != null) {
            final int first = Math.max(0, font.getInt(FIRST_CHAR));
            widths = new float[Math.max(256, first + given.length)];
            java.util.Arrays.fill(widths, -1);
            for (int i = 0; i < given.length; i++) {
                widths[first + i] = given[i] * scale;
            }
        } else if (metrics != null && glyphNames != null) {
            widths = new float[256];
            for (int code = 0; code < 256; code++) {
                // a glyph the metrics lack (width 0, as Symbol's under StandardEncoding names) keeps the substitute's
                final float width = glyphNames[code] == null ? 0 : metrics.getCharacterWidth(glyphNames[code]);
                widths[code] = width > 0 ? width : -1;
            }
        }
        final float[] box = fontBBox != null ? fontBBox : font.getFloatArray(FONT_BBOX);
        if (box != null && box.length == 4 && box[2] > box[0] && box[3] > box[1]) {
            bounds = new float[]{box[0] * scale, box[1] * scale, box[2] * scale, box[3] * scale};
        }
    }

    /**
     * Points glyph lookups at state, which already holds the glyphs: the program read into it, or for a
     * Type3 font the glyphs its CharProcs added; the source and mode the loaders pass add nothing to that.
     */
    public void applyGlyphs(final Object glyphSource, final int mode) {
        glyphs = state;
        getCacheEntry();
    }

    /**
     * @return the code to glyph name table the program looks glyphs up with, or null
     */
    public Object buildEncoding(final boolean unused) {
        return glyphNames;
    }

    public Rectangle getBounds() {
        return new Rectangle((int) bounds[0], (int) bounds[1], (int) (bounds[2] - bounds[0]), (int) (bounds[3] - bounds[1]));
    }

    public void registerSubtype(final int subtype, final int count) {
        getCacheEntry().subtype = subtype;
        getCacheEntry().setEmbedded(isEmbedded || isFontEmbedded);
    }

    public int getSubtype() {
        return fontType;
    }

    public PdfObject getDictionary() {
        return dictionary;
    }

    /**
     * @return the glyph cache, joined to the glyph program once that is read
     */
    public FontCacheEntry getCacheEntry() {
        if (state != null && connected != state && state.getStatus() == FontState.LOADED) {
            connected = state;
            glyphs = state;
            cacheEntry.setProgram(state);
        }
        if (cacheEntry.fontMapping == null) {
            cacheEntry.fontMapping = GlyphNameTable.getMapping(getFontName());
        }
        return cacheEntry;
    }

    public FontCacheEntry getGlyphData() {
        return getCacheEntry();
    }

    public int getFontType() {
        return fontType;
    }

    /** the font name without a subset prefix */
    public String getFontName() {
        return baseFontName == null ? "" : GlyphNameTable.normalizeName(baseFontName);
    }

    public boolean isCIDFont() {
        return isCID;
    }

    /** a composite font whose char codes are single bytes */
    public boolean isSingleByte() {
        return singleByte;
    }

    /**
     * @param code char code (CID for composite fonts); -1 for the default width
     * @return the advance in text space units, or -1 when the font gives none
     */
    public float getWidth(final int code) {
        if (code < 0) {
            return defaultWidth < 0 ? -1 : defaultWidth / 1000;
        }
        if (isCID) {
            final Float width = cidWidths.get(code);
            return width != null ? width / 1000 : defaultWidth < 0 ? -1 : defaultWidth / 1000;
        }
        if (widths != null && code < widths.length && widths[code] >= 0) {
            return widths[code] / 1000;
        }
        if (state.getStatus() == FontState.LOADED) {
            return state.getAdvance(code);
        }
        return -1;
    }

    /**
     * @return the width given for a char code in 1000ths of text space, 0 when none is
     */
    public int getRawWidth(final int code) {
        if (isCID) {
            final Float width = cidWidths.get(code);
            return width == null ? 0 : width.intValue();
        }
        return widths != null && code >= 0 && code < widths.length && widths[code] > 0 ? (int) widths[code] : 0;
    }

    /**
     * @return the text the ToUnicode map gives a char code, or null
     */
    public String getUnicodeValue(final int code) {
        if (toUnicode == null) {
            return null;
        }
        return toUnicode.toUnicode(code, code > 255 || isCID && !singleByte ? 2 : 1);
    }

    /**
     * @return the unicode text of a CID of an Adobe character collection (Japan1, GB1, CNS1, Korea1), or null
     */
    public String getCIDText(final int cid) {
        return cidUnicode == null ? null : cidUnicode.toUnicode(cid, 2);
    }

    /**
     * @return 1 for composite fonts (codes may be several bytes), 0 for simple ones
     */
    public int getEncodingType() {
        return isCID ? 1 : 0;
    }

    /**
     * @return 1 when the two bytes, as one char code, have a unicode value or a width, else 0
     */
    public int getEncodingMatch(final int first, final int second, final boolean escaped) {
        final int code = (first & 255) << 8 | second & 255;
        return getUnicodeValue(code) != null || getRawWidth(code) > 0 ? 1 : 0;
    }

    /**
     * @return the unicode text of a glyph: a glyph name turned into its text, else the ToUnicode text of the
     * code, else the text as given
     */
    public String getGlyphValue(final String text, final int code) {
        if (text != null && text.length() > 1) {
            final String unicode = GlyphNameTable.toUnicode(text);
            if (unicode != null) {
                return unicode;
            }
        }
        final String mapped = getUnicodeValue(code);
        return mapped != null ? mapped : text;
    }

    /**
     * @return the unicode text of a char code: ToUnicode, else the glyph name of its encoding, else the code
     */
    public String getMappedText(final int code) {
        final String mapped = getUnicodeValue(code);
        if (mapped != null) {
            return mapped;
        }
        if (glyphNames != null && code >= 0 && code < 256 && glyphNames[code] != null) {
            final String unicode = GlyphNameTable.toUnicode(glyphNames[code]);
            if (unicode != null) {
                return unicode;
            }
        }
        return String.valueOf((char) code);
    }

    /**
     * @return the ToUnicode map, or null
     */
    public Object getUnicodeMap() {
        return toUnicode;
    }

    public FontState getGlyphSet() {
        glyphs = state;
        return state;
    }

    /**
     * Names the glyph drawn next.
     *
     * @param code char code (CID for composite fonts)
     * @param text its text, used as glyph name where the encoding has none
     */
    public void setGlyphDetails(final int code, final Object unused, final String text, final Object unused2) {
        final String name = !isCID && glyphNames != null && code >= 0 && code < 256 ? glyphNames[code] : null;
        getCacheEntry().setGlyph(code, name != null ? name : text);
    }

    /** the glyphs are outlines of a program read from the file */
    public boolean isOutlineFont() {
        return state.getStatus() == FontState.LOADED;
    }

    public char lookupCharValue(final String text, final int code) {
        final String value = getGlyphValue(text, code);
        return value == null || value.isEmpty() ? (char) code : value.charAt(0);
    }

    /**
     * Forgets the glyph named by setGlyphDetails.
     */
    public void reset() {
        cacheEntry.setGlyph(0, "");
    }

    /**
     * @return the /FontMatrix of a Type3 font as a 3x3 row-vector matrix
     */
    public float[][] getFontMatrix() {
        return new float[][]{{fontMatrix[0], fontMatrix[1], 0}, {fontMatrix[2], fontMatrix[3], 0},
                {fontMatrix[4], fontMatrix[5], 1}};
    }

    /**
     * @return the /Encoding CMap of a composite font, or null
     */
    public EncodingTable getEncodingTable() {
        return encodingTable;
    }

    /**
     * @return the code to glyph name table of the /Encoding, or null
     */
    public String[] getGlyphNames() {
        return glyphNames;
    }

    static final int CID_SYSTEM_INFO = PdfTypes.keyId("CIDSystemInfo"), REGISTRY = PdfTypes.keyId("Registry"),
            ORDERING = PdfTypes.keyId("Ordering");

    static final int W = PdfTypes.keyId("W"), DW = PdfTypes.keyId("DW"),
            CID_TO_GID_MAP = PdfTypes.keyId("CIDToGIDMap");

    /**
     * Reads the Type0 dictionary and its descendant CIDFont.
     */
    public void readCIDFont(final PdfObject font, final PdfObject descendant) {
        isCID = true;
        state.isCID = true;
        setResources(font);

        final PdfObject cmapStream = font.getDictionary(ENCODING);
        encodingName = cmapStream == null ? font.getName(ENCODING) : null;
        hasEncoding = font.getRawValue(ENCODING) != null;
        try {
            encodingTable = new EncodingTable(encodingName, cmapStream == null ? null : readStreamData(cmapStream));
        } catch (final IOException | RuntimeException e) {
            ErrorLog.writeLog("Exception " + e + " reading CMap " + encodingName);
            encodingTable = null;
        }
        singleByte = encodingTable != null && encodingTable.isCodeComplete(0x41, 1)
                && encodingTable.isCodeComplete(0xff, 1);
        readToUnicode(font);
        if (toUnicode != null && encodingTable != null) {
            encodingTable.setUnicodeMap(toUnicode);
        }
        if (descendant == null) {
            return;
        }

        defaultWidth = descendant.getRawValue(DW) != null ? descendant.getFloatNumber(DW) : 1000;
        readWidths(descendant);

        // the unicode of the CIDs of an Adobe character collection, for text without a ToUnicode map
        final PdfObject system = descendant.getDictionary(CID_SYSTEM_INFO);
        final String ordering = system == null ? null : system.getTextValue(ORDERING);
        if (toUnicode == null && ordering != null && "Adobe".equals(system.getTextValue(REGISTRY))
                && ("Japan1".equals(ordering) || "GB1".equals(ordering) || "CNS1".equals(ordering) || "Korea1".equals(ordering))) {
            try {
                cidUnicode = new CMapParser().parsePredefined("Adobe-" + ordering + "-UCS2");
            } catch (final IOException | RuntimeException e) {
                ErrorLog.writeLog("Exception " + e + " reading the unicode of Adobe-" + ordering);
            }
        }

        final PdfObject map = descendant.getDictionary(CID_TO_GID_MAP);
        final byte[] data = map == null ? null : readStreamData(map);
        if (data != null) {
            final int[] cidToGid = new int[data.length / 2];
            for (int i = 0; i < cidToGid.length; i++) {
                cidToGid[i] = (data[2 * i] & 255) << 8 | data[2 * i + 1] & 255;
            }
            state.cidToGid = cidToGid;
        }

        readDescriptor(descendant.getDictionary(FONT_DESCRIPTOR));
    }

    /** /W: c [w1 w2 ...] gives the CIDs from c on; c1 c2 w gives the CIDs c1 to c2 */
    private void readWidths(final PdfObject descendant) {
        final List<byte[]> items = readArray(descendant, W);
        if (items == null) {
            return;
        }
        int i = 0;
        while (i + 1 < items.size()) {
            final int first = (int) DecoderBase.parseNumber(items.get(i));
            final byte[] next = DecoderBase.resolveValue(descendant.getObjectReader(), items.get(i + 1));
            if (next != null && next.length > 0 && next[0] == '[') {
                int cid = first;
                for (final byte[] width : DecoderBase.readArray(next, 0)) {
                    cidWidths.put(cid++, (float) DecoderBase.parseNumber(width));
                }
                i += 2;
            } else if (i + 2 < items.size()) {
                final int last = (int) DecoderBase.parseNumber(next);
                final float width = (float) DecoderBase.parseNumber(items.get(i + 2));
                for (int cid = first; cid <= last && cid - first < 65536; cid++) {
                    cidWidths.put(cid, width);
                }
                i += 3;
            } else {
                break;
            }
        }
    }

    /**
     * @return the embedded program of the CIDFont's descriptor, or null
     */
    public PdfObject getFontData(final PdfObject descriptor) {
        return findFontFile(descriptor);
    }

    static List<byte[]> readArray(final PdfObject obj, final int key) {
        final Object raw = obj.getRawValue(key);
        if (!(raw instanceof byte[])) {
            return null;
        }
        final byte[] value = DecoderBase.resolveValue(obj.getObjectReader(), (byte[]) raw);
        return value == null || value.length == 0 || value[0] != '[' ? null : DecoderBase.readArray(value, 0);
    }
}
