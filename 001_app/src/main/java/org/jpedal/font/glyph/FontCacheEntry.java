package org.jpedal.font.glyph;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.util.HashMap;
import java.util.Map;

/**
 * The glyphs of one font as text is drawn: outlines from its glyph program or, for a font that is not
 * embedded, from a substitute Java font, each kept by char code with the transform it was drawn with.
 */
public class FontCacheEntry {

    /** outlines of Java fonts are taken at this size, so that no hinting at tiny sizes spoils them */
    public static final FontRenderContext renderContext =
            new FontRenderContext(AffineTransform.getScaleInstance(1000, 1000), true, true);

    /** text rendering matrix the cached transforms belong to */
    public float[][] matrix = new float[3][3];

    /** glyphs come from the substitute Java font */
    public boolean useJavaFont = true;

    /** look glyphs up in the Java font even when useJavaFont is not set */
    public boolean lookupUnscaled;

    /** move glyph 146 (a quote) down by its height */
    public boolean adjustYOffset;

    /** font type (hashed /Subtype) of the font this entry serves */
    public int subtype;

    /** substitute Java font, as Font.decode takes it */
    public String fontMapping;

    /**
     * When false, cacheGlyph stores nothing, so getCachedGlyph and getCachedTransform always
     * return null.
     */
    private final boolean cacheEnabled;

    private boolean embedded;

    private FontState program;

    private int glyphCode;

    private String glyphName = "";

    private Font javaFont;

    private String javaFontMapping;

    /**
     * Outlines and their transforms, both keyed by char code. cacheGlyph and the clears keep the
     * two maps in step.
     */
    private final Map<Integer, Area> glyphs = new HashMap<>();

    private final Map<Integer, AffineTransform> transforms = new HashMap<>();

    public FontCacheEntry(final boolean cacheEnabled) {
        this.cacheEnabled = cacheEnabled;
    }

    /**
     * The text rendering matrix changed: the transforms kept are no longer right.
     */
    public void resetWidths() {
        glyphs.clear();
        transforms.clear();
    }

    public Area getCachedGlyph(final int code) {
        return glyphs.get(code);
    }

    public AffineTransform getCachedTransform(final int code) {
        return transforms.get(code);
    }

    /**
     * The glyph and transform are stored as given.
     */
    public void cacheGlyph(final int code, final Area glyph, final AffineTransform transform) {
        if (cacheEnabled) {
            glyphs.put(code, glyph);
            transforms.put(code, transform);
        }
    }

    public void setEmbedded(final boolean embedded) {
        this.embedded = embedded;
    }

    public boolean isEmbedded() {
        return embedded;
    }

    /**
     * Takes the glyphs from a glyph program that was read.
     */
    public void setProgram(final FontState program) {
        this.program = program;
        // A null program falls back to the Java font, and any program turns it off.
        useJavaFont = program == null;
        // Glyphs cached from the previous source no longer apply.
        flush();
    }

    /**
     * The glyph the next getGlyphShape draws: a char code (CID for composite fonts) and a glyph name.
     */
    public void setGlyph(final int code, final String name) {
        glyphCode = code;
        // A null name is stored as "", so the program lookup never gets null.
        glyphName = name == null ? "" : name;
    }

    /**
     * @return the substitute Java font at size 1
     */
    public Font getFont() {
        final String mapping = fontMapping == null ? "SansSerif-PLAIN" : fontMapping;
        // The font is rebuilt only when fontMapping changes. Size 1 makes outlines and advances
        // come in text space units.
        if (javaFont == null || !mapping.equals(javaFontMapping)) {
            javaFont = Font.decode(mapping).deriveFont(1f);
            javaFontMapping = mapping;
        }
        return javaFont;
    }

    /**
     * @return the advance of text in the substitute Java font, in text space units
     */
    public float getJavaAdvance(final String text) {
        // The advance is the x of the position after the last glyph, index 2 for "AB". Null or
        // empty text gives 0.
        return text == null || text.isEmpty() ? 0 : (float) getFont().createGlyphVector(renderContext, text)
                .getGlyphPosition(text.length()).getX();
    }

    /**
     * @param text  unicode text of the glyph (used with Java fonts)
     * @param width advance the PDF gives the glyph, in text space units; a Java glyph is scaled to it
     * @return the outline of the glyph set by setGlyph (program) or of text (Java font), in text space units
     * with y down, or null when there is none
     */
    public Area getGlyphShape(final String text, final float width) {
        // When a program is in use, text is ignored and width is passed on.
        if (!useJavaFont && program != null) {
            return program.getGlyph(null, null, glyphCode, glyphName, width, null);
        }
        // Text that starts with a space draws nothing.
        if (text == null || text.isEmpty() || text.charAt(0) == ' ') {
            return null;
        }
        final GlyphVector vector = getFont().createGlyphVector(renderContext, text);
        final Area outline = new Area(vector.getOutline());
        final double advance = vector.getGlyphPosition(text.length()).getX();
        // Scaled in x only: an advance of 0.5 with a width of 0.6 stretches by 1.2. Differences up
        // to 0.01, and non-positive widths or advances, are left as they are.
        if (width > 0 && advance > 0 && Math.abs(width - advance) > 0.01) {
            outline.transform(AffineTransform.getScaleInstance(width / advance, 1));
        }
        return outline;
    }

    public void flush() {
        glyphs.clear();
        transforms.clear();
    }
}
