/*
 * Graphics2D that passes each call it overrides on to the Graphics2D supplied at construction.
 * Transform, clip, paint, composite, stroke, font and hints therefore exist only in that wrapped
 * object, and reads through this class return its values. Drawing methods hand their arguments
 * over unchanged and return the wrapped call's result. The shape, image and polygon paths first
 * touch the geometry through getBounds2D, a transformed image rectangle or polygonBounds, and
 * these can throw before anything is drawn.
 */
package org.jpedal.clip;

import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.text.AttributedCharacterIterator;
import java.util.Map;

public final class StubGraphics2D extends Graphics2D {

    /**
     * the Graphics2D every call is forwarded to
     */
    private final Graphics2D g2D;

    /**
     * g2D is not null-checked here; a null argument surfaces as a NullPointerException on the
     * first forwarded call.
     */
    public StubGraphics2D(final Graphics2D g2D) {
        this.g2D = g2D;
    }

    @Override
    public final void draw(final Shape shape) {
        // call shape to update bounding box
        shape.getBounds2D();
        g2D.draw(shape);
    }

    @Override
    public final boolean drawImage(
            final Image imgTmp,
            final AffineTransform at,
            final ImageObserver observer) {
        final int width = imgTmp.getWidth(null);
        final int height = imgTmp.getHeight(null);
        // getWidth(null) and getHeight(null) return -1 while an image's size is still unknown, so
        // the guard skips the transformed-rectangle step for such images and for empty ones; the
        // draw is forwarded either way.
        if (width > 0 && height > 0) {

            at
                .createTransformedShape(
                    new Rectangle2D.Double(0, 0, width, height))
                .getBounds2D();
        }
        return g2D.drawImage(imgTmp, at, observer);
    }

    /**
     * op must be non-null, because filter is invoked on it here before the call reaches the
     * wrapped drawImage.
     */
    @Override
    public final void drawImage(
            final BufferedImage imgTmp,
            final BufferedImageOp op,
            final int x,
            final int y) {
        op.filter(imgTmp, null);
        AffineTransform.getTranslateInstance(x, y);
        g2D.drawImage(imgTmp, op, x, y);
    }

    @Override
    public final boolean drawImage(
            final Image image,
            final int x,
            final int y,
            final ImageObserver observer) {
        new Rectangle2D.Double(
            x,
            y,
            image.getWidth(null),
            image.getWidth(null));
        return g2D.drawImage(image, x, y, observer);
    }

    /**
     * The wrapped object scales the image to fit width × height; as with any Graphics.drawImage,
     * false means the image is not fully drawn yet, and the observer is passed on for later
     * updates.
     */
    @Override
    public final boolean drawImage(
            final Image image,
            final int x,
            final int y,
            final int width,
            final int height,
            final ImageObserver observer) {
        new Rectangle2D.Double(x, y, width, height);
        return g2D.drawImage(image, x, y, width, height, observer);
    }

    @Override
    public final boolean drawImage(
            final Image image,
            final int x,
            final int y,
            final Color bgcolor,
            final ImageObserver observer) {
        new Rectangle2D.Double(
            x,
            y,
            image.getWidth(null),
            image.getHeight(null));
        return g2D.drawImage(image, x, y, bgcolor, observer);
    }

    @Override
    public final boolean drawImage(
            final Image image,
            final int x,
            final int y,
            final int width,
            final int height,
            final Color bgcolor,
            final ImageObserver observer) {
        new Rectangle2D.Double(x, y, width, height);
        return g2D.drawImage(image, x, y, width, height, bgcolor, observer);
    }

    /**
     * Corners may come in either order: a source or destination pair given reversed makes the
     * wrapped call flip the image along that axis.
     */
    @Override
    public final boolean drawImage(
            final Image image,
            final int dx1,
            final int dy1,
            final int dx2,
            final int dy2,
            final int sx1,
            final int sy1,
            final int sx2,
            final int sy2,
            final ImageObserver observer) {
        new Rectangle2D.Double(
            Math.min(dx1, dx2),
            Math.min(dy1, dy2),
            Math.abs(dx2 - dx1),
            Math.abs(dy2 - dy1));
        return g2D.drawImage(image, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, observer);
    }

    @Override
    public final boolean drawImage(
            final Image image,
            final int dx1,
            final int dy1,
            final int dx2,
            final int dy2,
            final int sx1,
            final int sy1,
            final int sx2,
            final int sy2,
            final Color bgcolor,
            final ImageObserver observer) {
        new Rectangle2D.Double(
            Math.min(dx1, dx2),
            Math.min(dy1, dy2),
            Math.abs(dx2 - dx1),
            Math.abs(dy2 - dy1));
        return g2D.drawImage(image, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, bgcolor, observer);
    }

    /**
     * xform must be non-null because it is used here before forwarding; the wrapped call applies
     * it on top of the current transform.
     */
    @Override
    public final void drawRenderedImage(
            final RenderedImage image,
            final AffineTransform xform) {
        xform
            .createTransformedShape(
                new Rectangle2D.Double(
                    image.getMinX(),
                    image.getMinY(),
                    image.getWidth(),
                    image.getHeight()))
            .getBounds2D();
        g2D.drawRenderedImage(image, xform);
    }

    /**
     * Same as drawRenderedImage, using the renderable image's float bounds.
     */
    @Override
    public final void drawRenderableImage(
            final RenderableImage image,
            final AffineTransform xform) {
        xform
            .createTransformedShape(
                new Rectangle2D.Double(
                    image.getMinX(),
                    image.getMinY(),
                    image.getWidth(),
                    image.getHeight()))
            .getBounds2D();
        g2D.drawRenderableImage(image, xform);
    }

    @Override
    public final void drawString(final String str, final int x, final int y) {
        g2D.drawString(str, x, y);
    }

    @Override
    public final void drawString(final String str, final float x, final float y) {
        g2D.drawString(str, x, y);
    }

    /**
     * Widens the int position to float and goes through this class's float overload, so both
     * iterator paths reach the wrapped object at one place.
     */
    @Override
    public final void drawString(final AttributedCharacterIterator iterator,
                                 final int x,
                                 final int y) {
        final float dx = x;
        final float dy = y;
        drawString(iterator, dx, dy);
    }

    @Override
    public final void drawString(final AttributedCharacterIterator iterator,
                                 final float x,
                                 final float y) {
        g2D.drawString(iterator, x, y);
    }

    /**
     * Disposes the wrapped object itself, so after this call neither this wrapper nor any other
     * holder of that Graphics2D should draw with it.
     */
    @Override
    public final void dispose() {
        g2D.dispose();
    }

    /**
     * g must be non-null because its visual bounds are read before forwarding; x and y are passed
     * on unchanged as the rendering position.
     */
    @Override
    public final void drawGlyphVector(final GlyphVector g, final float x, final float y) {
        final Rectangle2D res = g.getVisualBounds();
        new Rectangle2D.Double(x, y, res.getWidth(), res.getHeight());
        g2D.drawGlyphVector(g, x, y);
    }

    @Override
    public final void fill(final Shape shape) {
        // call shape to update bounding box
        shape.getBounds2D();
        g2D.fill(shape);
    }

    /**
     * The hit test uses the wrapped object's transform, stroke and clip, since none are kept here.
     */
    @Override
    public final boolean hit(final Rectangle rect, final Shape s, final boolean onStroke) {
        return g2D.hit(rect, s, onStroke);
    }

    @Override
    public final GraphicsConfiguration getDeviceConfiguration() {
        return g2D.getDeviceConfiguration();
    }

    /**
     * Composite, paint and stroke live only in the wrapped object, so a later getComposite,
     * getPaint or getStroke on this class reads back exactly what was set.
     */
    @Override
    public final void setComposite(final Composite comp) {
        g2D.setComposite(comp);
    }

    @Override
    public final void setPaint(final Paint paint) {
        g2D.setPaint(paint);
    }

    @Override
    public final void setStroke(final Stroke s) {
        g2D.setStroke(s);
    }

    @Override
    public final void setRenderingHint(final RenderingHints.Key hintKey, final Object hintValue) {
        g2D.setRenderingHint(hintKey, hintValue);
    }

    @Override
    public final Object getRenderingHint(final RenderingHints.Key hintKey) {
        return g2D.getRenderingHint(hintKey);
    }

    /**
     * setRenderingHints replaces the hint set while addRenderingHints merges the map into the
     * existing hints; both act on the wrapped object.
     */
    @Override
    public final void setRenderingHints(final Map hints) {
        g2D.setRenderingHints(hints);
    }

    @Override
    public final void addRenderingHints(final Map hints) {
        g2D.addRenderingHints(hints);
    }

    @Override
    public final RenderingHints getRenderingHints() {
        return g2D.getRenderingHints();
    }

    /**
     * Returns the wrapped object's copy rather than a new wrapper, so drawing on the returned
     * Graphics bypasses this class.
     */
    @Override
    public final Graphics create() {
        return g2D.create();
    }

    @Override
    public final void translate(final int x, final int y) {
        g2D.translate(x, y);
    }

    @Override
    public final Color getColor() {
        return g2D.getColor();
    }

    /**
     * On a Graphics2D setColor also replaces the current paint, so this method and setPaint
     * overwrite each other in the wrapped state.
     */
    @Override
    public final void setColor(final Color c) {
        g2D.setColor(c);
    }

    @Override
    public final void setPaintMode() {
        g2D.setPaintMode();
    }

    @Override
    public final void setXORMode(final Color c1) {
        g2D.setXORMode(c1);
    }

    @Override
    public final Font getFont() {
        return g2D.getFont();
    }

    @Override
    public final void setFont(final Font font) {
        g2D.setFont(font);
    }

    @Override
    public final FontMetrics getFontMetrics(final Font f) {
        return g2D.getFontMetrics(f);
    }

    @Override
    public final Rectangle getClipBounds() {
        return g2D.getClipBounds();
    }

    /**
     * clipRect intersects with the current clip while setClip replaces it; both act on the wrapped
     * clip, in user space under the wrapped transform.
     */
    @Override
    public final void clipRect(final int x, final int y, final int width, final int height) {
        g2D.clipRect(x, y, width, height);
    }

    @Override
    public final void setClip(final int x, final int y, final int width, final int height) {
        g2D.setClip(x, y, width, height);
    }

    @Override
    public final Shape getClip() {
        return g2D.getClip();
    }

    @Override
    public final void setClip(final Shape clip) {
        g2D.setClip(clip);
    }

    /**
     * Copies the rectangle at (x, y) to (x + dx, y + dy); for example, an area at 5,5 with dx 10
     * and dy 0 lands at 15,5.
     */
    @Override
    public final void copyArea(final int x, final int y, final int width, final int height,
                               final int dx, final int dy) {
        new Rectangle2D.Double(x + dx, y + dy, width, height);
        g2D.copyArea(x, y, width, height, dx, dy);
    }

    @Override
    public final void drawLine(final int x1, final int y1, final int x2, final int y2) {
        new Rectangle2D.Double(
            Math.min(x1, x2),
            Math.min(y1, y2),
            Math.abs(x2 - x1),
            Math.abs(y2 - y1));
        g2D.drawLine(x1, y1, x2, y2);
    }

    @Override
    public final void fillRect(final int x, final int y, final int width, final int height) {
        new Rectangle2D.Double(x, y, width, height);
        g2D.fillRect(x, y, width, height);
    }

    @Override
    public final void clearRect(final int x,
                                final int y,
                                final int w,
                                final int h) {
        new Rectangle2D.Double(x, y, w, h);
        g2D.clearRect(x, y, w, h);
    }

    @Override
    public final void drawRoundRect(final int x, final int y, final int width, final int height,
                                    final int arcWidth, final int arcHeight) {
        new Rectangle2D.Double(x, y, width, height);
        g2D.drawRoundRect(x, y, width, height, arcWidth, arcHeight);
    }

    @Override
    public final void fillRoundRect(final int x, final int y, final int width, final int height,
                                    final int arcWidth, final int arcHeight) {
        new Rectangle2D.Double(x, y, width, height);
        g2D.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
    }

    @Override
    public final void drawOval(final int x, final int y, final int width, final int height) {
        new Rectangle2D.Double(x, y, width, height);
        g2D.drawOval(x, y, width, height);
    }

    @Override
    public final void fillOval(final int x, final int y, final int width, final int height) {
        new Rectangle2D.Double(x, y, width, height);
        g2D.fillOval(x, y, width, height);
    }

    @Override
    public final void drawArc(final int x, final int y, final int width, final int height,
                              final int startAngle, final int arcAngle) {
        new Rectangle2D.Double(x, y, width, height);
        g2D.drawArc(x, y, width, height, startAngle, arcAngle);
    }

    @Override
    public final void fillArc(final int x, final int y, final int width, final int height,
                              final int startAngle, final int arcAngle) {
        new Rectangle2D.Double(x, y, width, height);
        g2D.fillArc(x, y, width, height, startAngle, arcAngle);
    }

    /**
     * polygonBounds reads the first element of each array, so empty arrays throw
     * ArrayIndexOutOfBoundsException before the wrapped draw happens; an nPoints larger than
     * either array's length also throws there.
     */
    @Override
    public final void drawPolyline(final int[] xPoints, final int[] yPoints, final int nPoints) {
        polygonBounds(xPoints, yPoints, nPoints);
        g2D.drawPolyline(xPoints, yPoints, nPoints);
    }

    @Override
    public final void drawPolygon(final int[] xPoints, final int[] yPoints, final int nPoints) {
        polygonBounds(xPoints, yPoints, nPoints);

        g2D.drawPolygon(xPoints, yPoints, nPoints);
    }

    @Override
    public final void fillPolygon(final int[] xPoints, final int[] yPoints, final int nPoints) {
        polygonBounds(xPoints, yPoints, nPoints);
        g2D.fillPolygon(xPoints, yPoints, nPoints);
    }

    /**
     * The double overloads of translate, rotate, scale and shear concatenate onto the wrapped
     * transform, the same transform the int translate above changes.
     */
    @Override
    public final void translate(final double tx, final double ty) {
        g2D.translate(tx, ty);
    }

    @Override
    public final void rotate(final double theta) {
        g2D.rotate(theta);
    }

    @Override
    public final void rotate(final double theta, final double x, final double y) {
        g2D.rotate(theta, x, y);
    }

    @Override
    public final void scale(final double sx, final double sy) {
        g2D.scale(sx, sy);
    }

    @Override
    public final void shear(final double shx, final double shy) {
        g2D.shear(shx, shy);
    }

    /**
     * transform concatenates Tx onto the current transform, while setTransform replaces it
     * outright; both affect every later draw on the wrapped object.
     */
    @Override
    public final void transform(final AffineTransform Tx) {
        g2D.transform(Tx);
    }

    @Override
    public final void setTransform(final AffineTransform Tx) {
        g2D.setTransform(Tx);
    }

    /**
     * Graphics2D.getTransform hands back a copy, so changing the returned object does not move
     * later drawing; use setTransform for that.
     */
    @Override
    public final AffineTransform getTransform() {
        return g2D.getTransform();
    }

    @Override
    public final Paint getPaint() {
        return g2D.getPaint();
    }

    @Override
    public final Composite getComposite() {
        return g2D.getComposite();
    }

    /**
     * The background colour only affects later clearRect calls on the wrapped object.
     */
    @Override
    public final void setBackground(final Color color) {
        g2D.setBackground(color);
    }

    @Override
    public final Color getBackground() {
        return g2D.getBackground();
    }

    @Override
    public final Stroke getStroke() {
        return g2D.getStroke();
    }

    @Override
    public final void clip(final Shape s) {
        g2D.clip(s);
    }

    @Override
    public final FontRenderContext getFontRenderContext() {
        return g2D.getFontRenderContext();
    }

    /**
     * Smallest axis-aligned int box holding the first nPoints points. Example: x {3, 9, 5} and y
     * {4, 1, 7} give min (3, 1) and max (9, 7), so the box is (3, 1, 6, 6); a single point gives
     * zero width and height.
     */
    private static Rectangle2D polygonBounds(final int[] xPoints, final int[] yPoints,
                                             final int nPoints) {
        // Index 0 seeds both min and max, so an nPoints of 0 with non-empty arrays still yields a
        // zero-size box at the first point.
        int minx = xPoints[0];
        int miny = yPoints[0];
        int maxx = xPoints[0];
        int maxy = yPoints[0];

        // The loop starts at 1 since index 0 seeded the bounds; width and height later come from
        // int subtraction, which wraps if the spread exceeds Integer.MAX_VALUE, e.g. minx -2 with
        // maxx Integer.MAX_VALUE.
        for (int i = 1; i < nPoints; i++) {
            // get min and max values for x and y
            if (xPoints[i] < minx) {
                minx = xPoints[i];
            }

            if (xPoints[i] > maxx) {
                maxx = xPoints[i];
            }

            if (yPoints[i] < miny) {
                miny = yPoints[i];
            }

            if (yPoints[i] > maxy) {
                maxy = yPoints[i];
            }
        }

        // set bounding box based on min x and y and x & y length
        return new Rectangle2D.Double(minx, miny, maxx - minx, maxy - miny);
    }
}
