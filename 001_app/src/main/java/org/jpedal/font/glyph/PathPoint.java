package org.jpedal.font.glyph;

/**
 * One glyph of a run started by a CurveSegment: where it is placed, its char code and its advance.
 */
public final class PathPoint {

    /**
     * All fields are final, so a point never changes once built.
     */
    public final float x, y;

    public final int code;

    public final float width;

    public PathPoint(final float x, final float y, final int code, final float width) {
        this.x = x;
        this.y = y;
        this.code = code;
        this.width = width;
    }
}
