package org.jpedal.font.glyph;

/**
 * Advance width and height of a Type3 glyph, read from its d0 or d1 operator.
 */
public final class GlyphMetrics {

    /**
     * Plain mutable fields, 0 until assigned; nothing here limits their range.
     */
    public int width;

    public int height;
}
