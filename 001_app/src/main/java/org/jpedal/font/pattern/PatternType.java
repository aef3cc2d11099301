package org.jpedal.font.pattern;

/**
 * Kind of pattern a glyph is painted with; RenderTarget.drawMatrixPath names it, and every caller
 * passes null (plain fill colour).
 */
public enum PatternType {
}
