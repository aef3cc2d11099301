package org.jpedal.pdf;

import java.awt.Shape;

import org.jpedal.model.PathDataImpl;

/**
 * A fixed shape, already in default user space, handed to the render target as a path.
 */
public final class ShapeArea extends PathDataImpl {

    public ShapeArea(final Shape shape) {
        setShape(shape);
    }

    /**
     * The matrix, line width and op are ignored, and the same stored shape comes back every time.
     */
    @Override
    public Shape getPath(final float[][] ctm, final float lineWidth, final int op) {
        return getShape();
    }
}
