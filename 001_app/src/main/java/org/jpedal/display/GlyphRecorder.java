/*
 * Collects the drawing operations of one glyph and replays them. applyPath, drawMatrixPath and
 * drawText turn paths, shape glyphs and font text into outlines through record, which chooses
 * fill, stroke outline or both from the render-mode bits. fillShape stores its shape with its
 * winding rule. addImage keeps each image together with the current matrix. paint then fills every
 * shape and draws every image on the Graphics2D passed to setGraphics, so setGraphics must be
 * called before paint. The remaining RenderTarget calls change nothing.
 */
package org.jpedal.display;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import org.jpedal.clip.RenderTarget;
import org.jpedal.codec.FontResources;
import org.jpedal.font.pattern.PatternType;
import org.jpedal.model.PathData;
import org.jpedal.objects.TextMatrix;

/**
 * Records what the content stream of one Type3 glyph draws: filled shapes (strokes are kept as their
 * outlines) and images, in the space the glyph was decoded in, so that the glyph can be drawn again at each
 * place the font shows it.
 */
public final class GlyphRecorder implements RenderTarget {

    /** the shapes drawn, filled */
    public final List<Shape> shapes = new ArrayList<>();

    /** the images drawn, each with the matrix it was drawn at (the image fills its unit square) */
    public final List<BufferedImage> images = new ArrayList<>();

    /**
     * Runs parallel to images: addImage adds to both lists, so the same index pairs an image with
     * its matrix.
     */
    public final List<AffineTransform> imageTransforms = new ArrayList<>();

    private final int page;

    private String key;

    /**
     * Only bits 0 (stroke) and 1 (fill) are read. The start value 2 fills text and shape glyphs
     * until setRenderMode sets another mode.
     */
    private int textMode = 2;

    /**
     * Stays null until setGraphics is called. paint draws through it.
     */
    private Graphics2D g2;

    /**
     * @param page          the page the glyphs are drawn for
     * @param addBackground unused: a glyph has no background
     * @param defaultSize   expected number of commands
     * @param resources     the image cache of the page
     */
    public GlyphRecorder(final int page, final boolean addBackground, final int defaultSize, final FontResources resources) {
        this.page = page;
    }

    /** the glyph name recorded */
    public void setKey(final String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    /**
     * Bit 1 adds the shape as it is, and bit 0 adds the outline of its stroke, so both are filled
     * later. Mode 3 adds two shapes, and a mode with neither bit adds nothing. The width floor of
     * 0.01 keeps the outline a thin area even when the line width is zero or negative.
     */
    private void record(final Shape shape, final int mode, final TextMatrix gs) {
        if ((mode & 2) == 2) {
            shapes.add(shape);
        }
        if ((mode & 1) == 1) {
            shapes.add(new BasicStroke(Math.max(gs.getLineWidth(), 0.01f)).createStrokedShape(shape));
        }
    }

    @Override
    public void applyPath(final PathData currentPath, final TextMatrix gs, final int op) {
        final Shape shape = currentPath.getShape();
        if (shape != null) {
            record(shape, gs.getRenderMode(), gs);
        }
    }

    @Override
    public void fillShape(final TextMatrix gs, final Shape shape, final boolean evenOdd) {
        // The path keeps the even-odd or nonzero rule, so paint's fill covers the same area as the
        // original fill.
        final GeneralPath path = new GeneralPath(evenOdd ? GeneralPath.WIND_EVEN_ODD : GeneralPath.WIND_NON_ZERO);
        path.append(shape, false);
        shapes.add(path);
    }

    @Override
    public void drawMatrixPath(final float[][] trm, final int paintType, final PatternType tilingType, final Object glyph,
                               final int r, final TextMatrix gs, final double[] flatMatrix) {
        if (glyph instanceof Shape) {
            // The glyph is placed at trm's translation. flatMatrix is used as the transform when
            // given; otherwise trm is used with its second column negated. A negative paintType
            // records only the stroke outline (mode 1).
            final AffineTransform at = AffineTransform.getTranslateInstance(trm[2][0], trm[2][1]);
            at.concatenate(flatMatrix != null ? new AffineTransform(flatMatrix)
                    : new AffineTransform(trm[0][0], trm[0][1], -trm[1][0], -trm[1][1], 0, 0));
            record(at.createTransformedShape((Shape) glyph), paintType < 0 ? 1 : textMode & 3, gs);
        }
    }

    @Override
    public void drawText(final float[][] trm, final String rawString, final TextMatrix gs, final float nonstroking,
                         final float stroking, final Font displayFont) {
        final Shape outline = displayFont.createGlyphVector(new FontRenderContext(null, true, true), rawString).getOutline();
        final AffineTransform at = new AffineTransform(trm[0][0], trm[0][1], -trm[1][0], -trm[1][1], trm[2][0], trm[2][1]);
        // Divides out the display font's point size, so that trm alone sets the size. For example,
        // with a 12-point font the outline is first scaled by 1/12.
        at.scale(1 / displayFont.getSize2D(), 1 / displayFont.getSize2D());
        record(at.createTransformedShape(outline), textMode & 3, gs);
    }

    @Override
    public int addImage(final int pageNumber, final BufferedImage image, final TextMatrix gs, final boolean isGlyph,
                        final String name, final int id) {
        final float[][] ctm = gs.ctm;
        images.add(image);
        imageTransforms.add(new AffineTransform(ctm[0][0], ctm[0][1], ctm[1][0], ctm[1][1], ctm[2][0], ctm[2][1]));
        return images.size() - 1;
    }

    @Override
    public void setRenderMode(final int textMode) {
        this.textMode = textMode;
    }

    @Override
    public void setGraphics(final Graphics2D g2d) {
        g2 = g2d;
    }

    /**
     * Paints the glyph as recorded onto the Graphics2D given to setGraphics.
     */
    @Override
    public void paint(final Rectangle[] highlights, final Color highlightColor) {
        // Shapes are always painted before images, whatever order they were recorded in.
        for (final Shape shape : shapes) {
            g2.fill(shape);
        }
        for (int i = 0; i < images.size(); i++) {
            final BufferedImage image = images.get(i);
            final AffineTransform at = new AffineTransform(imageTransforms.get(i));
            // Maps the image's pixels onto the unit square with y flipped, so the recorded matrix
            // places that square. For a 100 by 50 image, pixel (0,0) goes to (0,1) and (100,50)
            // goes to (1,0).
            at.concatenate(new AffineTransform(1.0 / image.getWidth(), 0, 0, -1.0 / image.getHeight(), 0, 1));
            g2.drawImage(image, at, null);
        }
    }

    /**
     * This and the setters below keep no state, so clip, colour, stroke, opacity and properties do
     * not affect what is recorded or painted.
     */
    @Override
    public void setTransformClip(final AffineTransform defaultClip, final Rectangle cropBox) {
    }

    @Override
    public void updateGraphicsState(final TextMatrix gs, final Shape defaultClip, final boolean always) {
    }

    @Override
    public void setColorAt(final int x, final int y, final Color col) {
    }

    @Override
    public void setStrokeParam(final int stroke, final float width, final int linecap) {
    }

    @Override
    public void setOpacity(final float opacity) {
    }

    @Override
    public void setAlpha(final int type, final float alpha, final int blendMode) {
    }

    @Override
    public void setProperty(final int key, final Object value) {
    }

    @Override
    public void setIntParam(final int key, final int value) {
    }

    @Override
    public String toString() {
        return "glyph " + key + " page " + page + ", " + shapes.size() + " shapes, " + images.size() + " images";
    }
}
