package org.jpedal.font.glyph;

import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;

import org.apache.fontbox.EncodedFont;
import org.apache.fontbox.FontBoxFont;
import org.apache.fontbox.cff.CFFCIDFont;
import org.apache.fontbox.cff.CFFFont;
import org.apache.fontbox.cff.CFFParser;
import org.apache.fontbox.ttf.CmapSubtable;
import org.apache.fontbox.ttf.CmapTable;
import org.apache.fontbox.ttf.GlyphData;
import org.apache.fontbox.ttf.OTFParser;
import org.apache.fontbox.ttf.OpenTypeFont;
import org.apache.fontbox.ttf.TTFParser;
import org.apache.fontbox.ttf.TrueTypeFont;
import org.apache.fontbox.type1.Type1Font;
import org.apache.pdfbox.io.RandomAccessReadBuffer;
import org.jpedal.codec.FontSource;
import org.jpedal.font.GlyphNameTable;
import org.jpedal.font.io.FontFileData;
import org.jpedal.utils.ErrorLog;

/**
 * The glyph program of a font: an embedded or loaded TrueType, OpenType, CFF (Type1C or CID-keyed) or Type1
 * font, parsed by FontBox, which gives the outline of a char code (simple fonts) or CID (composite fonts).
 * Outlines come in text space units (1 is the font size) with y down, as Java glyph outlines are.
 */
public class FontState {

    /** status of a program that was read */
    public static final int LOADED = 1133081971;

    /** status of a program that could not be read */
    public static final int FAILED = -1;

    /** part of the key a parsed font file is cached under */
    public String fontId = "";

    /** passed by the loaders to FontBase.applyGlyphs, which reads the glyphs from the state itself; not set */
    public Object glyphs;

    /** set for composite fonts: glyph lookups take CIDs */
    public boolean isCID;

    /** CID to glyph index of a CIDFontType2 font with a CIDToGIDMap stream; null is Identity */
    public int[] cidToGid;

    /**
     * 0 until readFontData runs, then LOADED or FAILED.
     */
    private int status;

    private boolean loaded;

    private FontBoxFont program;

    /** code to glyph name of a simple font, from its /Encoding; null entries use the program's own */
    private String[] encoding;

    /** program units to text space, with y turned down */
    private AffineTransform unitsToText = new AffineTransform();

    public int getStatus() {
        return status;
    }

    /**
     * Parses the program, from data or, when that is null, from the file.
     *
     * @return LOADED, or FAILED
     */
    public int readFontData(final FontSource source, final byte[] data, final FontFileData file) {
        // data wins over file.
        byte[] bytes = data;
        if (bytes == null && file != null) {
            // At most Integer.MAX_VALUE bytes are read from the file.
            bytes = file.getBytes(0, (int) Math.min(Integer.MAX_VALUE, file.length()));
        }
        // Reset first, so a read with no usable bytes leaves no program from an earlier call.
        program = null;
        status = FAILED;
        // Five bytes or more are needed; the "OTTO" test reads bytes 1 to 3.
        if (bytes != null && bytes.length > 4) {
            try {
                program = parse(bytes);
                final List<Number> m = program.getFontMatrix();
                // The y terms are negated so y points down: with [0.001 0 0 0.001 0 0], a point
                // 1000 units up lands at y = -1.
                unitsToText = new AffineTransform(m.get(0).doubleValue(), -m.get(1).doubleValue(),
                        m.get(2).doubleValue(), -m.get(3).doubleValue(), m.get(4).doubleValue(), -m.get(5).doubleValue());
                glyphs = program;
                status = LOADED;
            } catch (final IOException | RuntimeException e) {
                // A failure is logged and FAILED returned; nothing is thrown.
                ErrorLog.writeLog("Exception " + e + " reading font program");
            }
        }
        return status;
    }

    private static FontBoxFont parse(final byte[] data) throws IOException {
        // The first byte picks the parser: 0x80 for PFB, '%' for clear-text Type1, 1 for CFF,
        // "OTTO" for OpenType, and TrueType for anything else.
        final int b0 = data[0] & 255;
        if (b0 == 0x80 || b0 == '%') {
            if (b0 == 0x80) {
                return Type1Font.createWithPFB(data);
            }
            // clear text part up to eexec, then the encrypted part
            final String text = new String(data, StandardCharsets.ISO_8859_1);
            // This is the first "eexec" anywhere in the file.
            int split = text.indexOf("eexec");
            if (split < 0) {
                throw new IOException("no eexec in Type1 font");
            }
            split += 5;
            // Line breaks and spaces after "eexec" belong to the clear part, and the encrypted
            // part starts after them.
            while (split < data.length && (data[split] == '\r' || data[split] == '\n' || data[split] == ' ')) {
                split++;
            }
            final byte[] clear = new byte[split];
            System.arraycopy(data, 0, clear, 0, split);
            final byte[] encrypted = new byte[data.length - split];
            System.arraycopy(data, split, encrypted, 0, encrypted.length);
            return Type1Font.createWithSegments(clear, encrypted);
        }
        if (b0 == 1) {
            final List<CFFFont> fonts = new CFFParser().parse(new RandomAccessReadBuffer(data));
            // Only the first font of a CFF font set is used.
            return fonts.get(0);
        }
        if (b0 == 'O' && data[1] == 'T' && data[2] == 'T' && data[3] == 'O') {
            final OpenTypeFont otf = new OTFParser(true).parse(new RandomAccessReadBuffer(data));
            // CFF-flavoured OpenType yields its CFF font, so getPath takes the CFF branches.
            return otf.isPostScript() ? otf.getCFF().getFont() : otf;
        }
        return new TTFParser(true).parse(new RandomAccessReadBuffer(data));
    }

    public Object getResult() {
        return program;
    }

    /**
     * @param encodingData code to glyph name (String[]) of a simple font, or null
     */
    public void setEncodingData(final Object encodingData) {
        // Anything other than a String[] clears the encoding.
        encoding = encodingData instanceof String[] ? (String[]) encodingData : null;
    }

    public void setLoaded(final boolean loaded) {
        this.loaded = loaded;
    }

    public boolean isLoaded() {
        // True only when the flag is set and a program is present.
        return loaded && program != null;
    }

    /**
     * Maps each char code of the set to a Type3 glyph; only Type3 fonts hold such glyphs.
     */
    public void addGlyph(final Set codes, final Type3Glyph glyph) {
    }

    /**
     * @param code char code of a simple font, CID of a composite one
     * @param name glyph name to look up where the code gives none; may be empty
     * @return the outline in text space units with y down, or null when the program has no such glyph
     */
    public Area getGlyph(final Object unused, final Object unused2, final int code, final String name,
                         final float width, final Object unused3) {
        if (program == null) {
            return null;
        }
        try {
            final GeneralPath path = getPath(code, name);
            if (path == null) {
                return null;
            }
            final Area area = new Area(path);
            // The path is in program units until this transform.
            area.transform(unitsToText);
            return area;
        } catch (final IOException | RuntimeException e) {
            ErrorLog.writeLog("Exception " + e + " reading glyph " + code);
            return null;
        }
    }

    private GeneralPath getPath(final int code, final String name) throws IOException {
        if (program instanceof TrueTypeFont) {
            final TrueTypeFont ttf = (TrueTypeFont) program;
            final int gid = getGlyphIndex(ttf, code, name);
            // Glyph index 0 and indexes out of range give no outline.
            if (gid <= 0 || gid >= ttf.getNumberOfGlyphs()) {
                return null;
            }
            final GlyphData glyph = ttf.getGlyph().getGlyph(gid);
            return glyph == null ? null : glyph.getPath();
        }
        if (program instanceof CFFCIDFont) {
            // A CID-keyed CFF font takes the code as a CID.
            return ((CFFCIDFont) program).getType2CharString(code).getPath();
        }
        if (isCID && program instanceof CFFFont) {
            return ((CFFFont) program).getType2CharString(code).getPath();
        }
        final String glyphName = getGlyphName(code, name);
        return glyphName == null || !program.hasGlyph(glyphName) ? null : program.getPath(glyphName);
    }

    /** glyph name of a code of a simple font: its /Encoding, else the program's own encoding */
    private String getGlyphName(final int code, final String name) {
        // Order: the /Encoding entry, then a given name longer than one character, then the
        // program's built-in encoding.
        if (encoding != null && code >= 0 && code < encoding.length && encoding[code] != null) {
            return encoding[code];
        }
        if (name != null && !name.isEmpty() && name.length() > 1) {
            return name;
        }
        if (program instanceof EncodedFont && ((EncodedFont) program).getEncoding() != null) {
            return ((EncodedFont) program).getEncoding().getName(code);
        }
        return null;
    }

    private int getGlyphIndex(final TrueTypeFont ttf, final int code, final String name) throws IOException {
        if (isCID) {
            // Without a CIDToGIDMap the CID is the glyph index. A CID past the end of the map
            // gives 0, which getPath treats as no glyph.
            return cidToGid == null ? code : code < cidToGid.length ? cidToGid[code] : 0;
        }
        final CmapTable cmap = ttf.getCmap();
        // Order: the encoding's glyph name through the Windows Unicode cmap, then the post table
        // by name, then the raw code through the symbol, Mac Roman or Unicode cmap, and last the
        // code itself.
        final String glyphName = encoding != null && code >= 0 && code < encoding.length ? encoding[code] : null;
        if (glyphName != null && cmap != null) {
            final CmapSubtable unicode = cmap.getSubtable(CmapTable.PLATFORM_WINDOWS, CmapTable.ENCODING_WIN_UNICODE_BMP);
            final String text = GlyphNameTable.toUnicode(glyphName);
            if (unicode != null && text != null) {
                // Only the first UTF-16 unit of the text is looked up.
                final int gid = unicode.getGlyphId(text.charAt(0));
                if (gid > 0) {
                    return gid;
                }
            }
        }
        if (glyphName != null && ttf.getPostScript() != null) {
            final int gid = ttf.nameToGID(glyphName);
            if (gid > 0) {
                return gid;
            }
        }
        if (cmap != null) {
            final CmapSubtable symbol = cmap.getSubtable(CmapTable.PLATFORM_WINDOWS, CmapTable.ENCODING_WIN_SYMBOL);
            if (symbol != null) {
                final int gid = symbol.getGlyphId(code);
                // Symbol cmaps may hold glyphs at 0xF000 plus the code, so code 0x41 also tries
                // 0xF041.
                return gid > 0 ? gid : symbol.getGlyphId(0xf000 + code);
            }
            final CmapSubtable mac = cmap.getSubtable(CmapTable.PLATFORM_MACINTOSH, CmapTable.ENCODING_MAC_ROMAN);
            if (mac != null) {
                // Returned even when 0; the Unicode cmap below is not tried.
                return mac.getGlyphId(code);
            }
            final CmapSubtable unicode = cmap.getSubtable(CmapTable.PLATFORM_WINDOWS, CmapTable.ENCODING_WIN_UNICODE_BMP);
            if (unicode != null) {
                return unicode.getGlyphId(code);
            }
        }
        // With no cmap at all, the code is taken as the glyph index.
        return code;
    }

    /**
     * @return the advance of a code in the program, in text space units, or -1 when it has none
     */
    public float getAdvance(final int code) {
        if (program == null) {
            return -1;
        }
        try {
            final float units;
            if (program instanceof TrueTypeFont) {
                final TrueTypeFont ttf = (TrueTypeFont) program;
                // Unlike getPath, glyph index 0 is not refused here, only negative ones.
                final int gid = getGlyphIndex(ttf, code, null);
                units = gid < 0 ? -1 : ttf.getAdvanceWidth(gid);
            } else if (isCID || program instanceof CFFCIDFont) {
                units = ((CFFFont) program).getType2CharString(code).getWidth();
            } else {
                final String glyphName = getGlyphName(code, null);
                units = glyphName == null ? -1 : program.getWidth(glyphName);
            }
            // Scaled by the x scale of the matrix with the sign dropped: 500 units at 0.001 give
            // 0.5.
            return units < 0 ? -1 : (float) Math.abs(units * unitsToText.getScaleX());
        } catch (final IOException | RuntimeException e) {
            return -1;
        }
    }

    /**
     * @return whether the program has a glyph for the code given as a decimal number
     */
    public boolean hasCharCode(final String code) {
        try {
            // Looked up with an empty name and a width of -1. Text that is not a decimal number
            // gives false.
            return getGlyph(null, null, Integer.parseInt(code), "", -1, null) != null;
        } catch (final NumberFormatException e) {
            return false;
        }
    }

    /**
     * @param table 1 the code to glyph name table, 2 the CID to glyph index map
     */
    public Object getTable(final int table) {
        // Any other table number gives null.
        return table == 1 ? encoding : table == 2 ? cidToGid : null;
    }
}
