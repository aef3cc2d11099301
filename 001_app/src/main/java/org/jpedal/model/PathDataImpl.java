/*
 * Collects path operators into an untransformed GeneralPath and fills in a start point for
 * segments that arrive with no current point. The current transformation is applied only when
 * getPath is called. That transformed copy uses the winding rule chosen by the clip setters. The
 * result is kept as the shape until setShape replaces it or resetPath starts a new, empty non-zero
 * path.
 */
package org.jpedal.model;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;

/**
 * The current path kept in user space as a GeneralPath.
 */
public class PathDataImpl implements PathData {

    private GeneralPath path = new GeneralPath();

    private int windingRule = GeneralPath.WIND_NON_ZERO;

    private boolean clipPending;

    private Shape shape;

    @Override
    public final void moveTo(final float x, final float y) {
        path.moveTo(x, y);
    }

    @Override
    public final void lineTo(final float x, final float y) {
        // a segment with no current point starts at its own end point
        if (path.getCurrentPoint() == null) {
            path.moveTo(x, y);
        } else {
            path.lineTo(x, y);
        }
    }

    @Override
    public final void curveTo(final float x1, final float y1, final float x2, final float y2, final float x3, final float y3) {
        // With no current point, the curve starts at its first control point.
        if (path.getCurrentPoint() == null) {
            path.moveTo(x1, y1);
        }
        path.curveTo(x1, y1, x2, y2, x3, y3);
    }

    @Override
    public final void curveToV(final float x2, final float y2, final float x3, final float y3) {
        final Point2D current = path.getCurrentPoint();
        // For v the first control point is the current point. With none, the second control point
        // also serves as the start.
        if (current == null) {
            path.moveTo(x2, y2);
            path.curveTo(x2, y2, x2, y2, x3, y3);
        } else {
            path.curveTo((float) current.getX(), (float) current.getY(), x2, y2, x3, y3);
        }
    }

    @Override
    public final void curveToY(final float x1, final float y1, final float x3, final float y3) {
        curveTo(x1, y1, x3, y3, x3, y3);
    }

    @Override
    public final void rect(final float x, final float y, final float w, final float h) {
        // Adds a closed four-corner subpath: rect(10, 20, 30, 40) gives corners (10,20), (40,20),
        // (40,60) and (10,60).
        path.moveTo(x, y);
        path.lineTo(x + w, y);
        path.lineTo(x + w, y + h);
        path.lineTo(x, y + h);
        path.closePath();
    }

    @Override
    public final void closePath() {
        // GeneralPath throws when a close has no initial moveTo, so an h on an empty path is
        // ignored.
        if (path.getCurrentPoint() != null) {
            path.closePath();
        }
    }

    @Override
    public final void setNonZeroClip() {
        windingRule = GeneralPath.WIND_NON_ZERO;
    }

    @Override
    public final void setEvenOddClip() {
        windingRule = GeneralPath.WIND_EVEN_ODD;
    }

    @Override
    public final void setClipPending(final boolean clipPending) {
        this.clipPending = clipPending;
    }

    @Override
    public final boolean isClipPending() {
        return clipPending;
    }

    @Override
    public Shape getPath(final float[][] ctm, final float lineWidth, final int op) {
        if (path.getCurrentPoint() == null) {
            return null;
        }
        // The winding rule goes onto a copy, so the stored path stays unchanged and can be reused.
        final GeneralPath userPath = new GeneralPath(windingRule);
        userPath.append(path, false);
        // ctm is in row-vector form, so its rows give a b, c d and e f. With a scale of 2 and a
        // translation of 10, the point (1, 1) becomes (12, 12).
        shape = userPath.createTransformedShape(new AffineTransform(ctm[0][0], ctm[0][1], ctm[1][0], ctm[1][1], ctm[2][0], ctm[2][1]));
        return shape;
    }

    @Override
    public final Shape getShape() {
        return shape;
    }

    @Override
    public final void setShape(final Shape shape) {
        this.shape = shape;
    }

    @Override
    public final void resetPath() {
        path = new GeneralPath();
        windingRule = GeneralPath.WIND_NON_ZERO;
        shape = null;
    }
}
