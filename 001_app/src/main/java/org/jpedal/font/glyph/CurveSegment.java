package org.jpedal.font.glyph;

/**
 * Start of a run of glyphs drawn as a path (text clipping): the 2x2 part of the text rendering matrix and the
 * name of the font.
 */
public final class CurveSegment {

    /**
     * Only the 2x2 part is held here; the translation is not kept.
     */
    public final float a, b, c, d;

    public final String fontName;

    public CurveSegment(final float a, final float b, final float c, final float d, final String fontName) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
        this.fontName = fontName;
    }
}
