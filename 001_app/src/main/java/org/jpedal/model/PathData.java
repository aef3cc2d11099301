package org.jpedal.model;

import java.awt.Shape;

/**
 * The current path of a content stream (m l c v y re h), its winding rule and a pending clip
 * (W, W*), turned into a Shape in default user space by the current transformation matrix.
 */
public interface PathData {

    void moveTo(float x, float y);

    void lineTo(float x, float y);

    void curveTo(float x1, float y1, float x2, float y2, float x3, float y3);

    /** v: the current point is the first control point */
    void curveToV(float x2, float y2, float x3, float y3);

    /** y: the end point is the second control point */
    void curveToY(float x1, float y1, float x3, float y3);

    /**
     * re: a closed subpath from (x, y) by w and h, either of which may be negative.
     */
    void rect(float x, float y, float w, float h);

    void closePath();

    void setNonZeroClip();

    void setEvenOddClip();

    /**
     * Marks that W or W* was met for the path being built.
     */
    void setClipPending(boolean clipPending);

    boolean isClipPending();

    /**
     * The path through the matrix ctm, or null when it has no segment; also kept as the shape
     * the render target draws.
     *
     * @param op the operator code that ends the path ('f' 102, 'S' 83, 'B' 66, 'n' 110 ...)
     */
    Shape getPath(float[][] ctm, float lineWidth, int op);

    /** the shape last made by getPath, or the one set in its place */
    Shape getShape();

    /** puts another shape in place of the one made by getPath */
    void setShape(Shape shape);

    /**
     * Drops every segment and the shape made from them.
     */
    void resetPath();
}
