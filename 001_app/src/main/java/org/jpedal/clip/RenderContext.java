package org.jpedal.clip;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import org.jpedal.codec.FontResources;
import org.jpedal.color.PdfPaint;
import org.jpedal.font.pattern.PatternType;
import org.jpedal.model.PathData;
import org.jpedal.objects.TextMatrix;

/**
 * Display list of one page: records the fills, strokes, images and glyphs the interpreter draws,
 * each with the clip and alpha of its moment, all in default user space (y up), and replays them
 * in paint onto a Graphics2D through the page transform, clipped to the crop box, over the page
 * background.
 */
public class RenderContext extends ShapePainter implements RenderTarget {

    /** one recorded drawing command */
    private static final class Item {
        /**
         * An image item has imageTransform set and no shape; paint tests imageTransform first.
         */
        Shape shape;
        int mode, blendMode;
        PdfPaint fill, stroke;
        float fillAlpha, strokeAlpha;
        float lineWidth;
        int lineCap, lineJoin, miterLimit;
        float[] dash;
        float dashPhase;
        BufferedImage image;
        String imageKey;
        AffineTransform imageTransform;
        Area clip;
    }

    private final List<Item> items;

    private final int page;

    private final boolean addBackground;

    /** holds the images drawn, when given, instead of the display list */
    private final FontResources imageCache;

    /** set while this renders the cell of a tiling pattern: no background is painted */
    public boolean renderingPattern;

    private String label;

    private AffineTransform pageTransform;

    private Rectangle cropBox;

    private int pageWidth, pageHeight;

    private Color background = Color.WHITE;

    private Area clip;

    /**
     * Opacity multiplies both alphas when an item is recorded, not when it is painted.
     */
    private float fillAlpha = 1, strokeAlpha = 1, opacity = 1;

    private int blendMode;

    /** text render mode as the interpreter sends it: 2 fill, 1 stroke, 3 both, 4 neither; bit 8 clip */
    private int textMode = 2;

    /** stroke width and cap set through setStrokeParam; used while strokeOverride is set */
    private boolean strokeOverride;
    private float overrideWidth;
    private int overrideCap;

    /**
     * Only toString reports this count.
     */
    private int commandCount;

    /** paint with antialiasing */
    boolean antialias;

    public RenderContext(final int page, final boolean addBackground, final int defaultSize, final FontResources imageCache) {
        this.page = page;
        this.addBackground = addBackground;
        this.imageCache = imageCache;
        // Math.max keeps the capacity at least 1; ArrayList throws for a negative capacity.
        this.items = new ArrayList<>(Math.max(defaultSize, 1));
    }

    public final void setLabel(final String label) {
        this.label = label;
    }

    @Override
    public final void setGraphics(final Graphics2D g2d) {
        // paint draws onto the Graphics2D set here, so this must be called before paint.
        this.g2 = g2d;
    }

    /**
     * @param pageTransform default user space to device space
     * @param cropBox       visible part of the page, in default user space
     */
    @Override
    public final void setTransformClip(final AffineTransform pageTransform, final Rectangle cropBox) {
        // Both are kept as given and read at each paint, so a caller who changes them afterwards
        // affects the next paint.
        this.pageTransform = pageTransform;
        this.cropBox = cropBox;
    }

    @Override
    public final void updateGraphicsState(final TextMatrix gs, final Shape defaultClip, final boolean always) {
        // A default clip given overrides the graphics state's clip; null means the items that
        // follow are unclipped.
        final Shape next = defaultClip != null ? defaultClip : gs.getClip();
        // The Area copies the outline's geometry, so changes to the source shape later do not move
        // clips already recorded.
        clip = next == null ? null : new Area(next);
    }

    /**
     * @param type 1 stroke, 2 fill
     */
    @Override
    public final void setAlpha(final int type, final float alpha, final int blendMode) {
        // Any type other than 1 sets the fill alpha; both types share one blend mode.
        if (type == 1) {
            strokeAlpha = alpha;
        } else {
            fillAlpha = alpha;
        }
        this.blendMode = blendMode;
    }

    @Override
    public final void setOpacity(final float opacity) {
        this.opacity = opacity;
    }

    /**
     * Draws text in a Java font.
     *
     * @param trm text rendering matrix (font size included), row-vector form
     */
    @Override
    public final void drawText(final float[][] trm, final String rawString, final TextMatrix gs,
                               final float nonstroking, final float stroking, final Font displayFont) {
        final Shape outline = displayFont.createGlyphVector(new FontRenderContext(null, true, true), rawString).getOutline();
        final float size = displayFont.getSize2D();
        // Java glyph outlines are y down at the font's point size. Negating trm's second row turns
        // them y up, and 1/size leaves the size to trm. A 10 point font with a trm scale of 10
        // draws at 10 units, not 100.
        final AffineTransform at = new AffineTransform(trm[0][0], trm[0][1], -trm[1][0], -trm[1][1], trm[2][0], trm[2][1]);
        at.scale(1 / size, 1 / size);
        // The text's alphas replace the state's only for this call, so paths drawn later keep the
        // graphics-state alpha.
        final float savedFill = fillAlpha, savedStroke = strokeAlpha;
        fillAlpha = nonstroking;
        strokeAlpha = stroking;
        // & 3 turns mode 4 into 0, which add drops; the clip bit is not recorded.
        add(at.createTransformedShape(outline), textMode & 3, gs);
        fillAlpha = savedFill;
        strokeAlpha = savedStroke;
    }

    /**
     * @param x      page width
     * @param y      page height
     * @param col    page background
     */
    @Override
    public final void setColorAt(final int x, final int y, final Color col) {
        // This size is the visible area only while no crop box is set.
        pageWidth = x;
        pageHeight = y;
        // A null colour keeps the background from before.
        if (col != null) {
            background = col;
        }
    }

    /**
     * Draws an image over the unit square of the current matrix.
     *
     * @return the index of the command in the display list
     */
    @Override
    public int addImage(final int page, final BufferedImage image, final TextMatrix gs, final boolean isGlyph,
                        final String name, final int id) {
        final Item item = new Item();
        if (imageCache != null) {
            // The key is unique per list and index: page 3, item 7 gives "RC_3_<identity hash>_7".
            // The cache holds the image, and paint fetches it by key.
            item.imageKey = "RC_" + page + '_' + System.identityHashCode(this) + '_' + items.size();
            imageCache.storeImage(item.imageKey, image, false);
        } else {
            item.image = image;
        }
        final float[][] ctm = gs.ctm;
        // ctm is in row-vector form; AffineTransform takes m00, m10, m01, m11, m02, m12.
        item.imageTransform = new AffineTransform(ctm[0][0], ctm[0][1], ctm[1][0], ctm[1][1], ctm[2][0], ctm[2][1]);
        // Maps image pixels to the unit square with y flipped. For a 200 by 100 image, pixel (0,
        // 0) at the top left goes to (0, 1) and pixel (200, 100) goes to (1, 0).
        item.imageTransform.concatenate(new AffineTransform(1.0 / image.getWidth(), 0, 0, -1.0 / image.getHeight(), 0, 1));
        // An image takes the fill alpha; its stroke alpha is never used.
        item.fillAlpha = fillAlpha * opacity;
        item.blendMode = blendMode;
        item.clip = clip;
        items.add(item);
        // The index is into this list; setProperty 43 empties it, and indexes handed out before
        // then point nowhere.
        return items.size() - 1;
    }

    /**
     * Paints the shape of a path: filled, stroked or both as the graphics state's render mode
     * says (1 stroke, 2 fill, 3 both).
     *
     * @param op the operator ('F' 70, 'S' 83, 'B' 66)
     */
    @Override
    public final void applyPath(final PathData currentPath, final TextMatrix gs, final int op) {
        // The operator is not read; the state's render mode alone decides. A null shape records
        // nothing.
        final Shape shape = currentPath.getShape();
        if (shape != null) {
            add(shape, gs.getRenderMode(), gs);
        }
    }

    /**
     * Makes the following strokes use this width (in default user space) and cap; stroke 0
     * goes back to those of the graphics state.
     */
    @Override
    public final void setStrokeParam(final int stroke, final float width, final int linecap) {
        // The width and cap are stored even for stroke 0, but are only used while the override is
        // on.
        strokeOverride = stroke != 0;
        overrideWidth = width;
        overrideCap = linecap;
    }

    @Override
    public final void setRenderMode(final int textMode) {
        this.textMode = textMode;
    }

    @Override
    public final void fillShape(final TextMatrix gs, final Shape shape, final boolean evenOdd) {
        // The winding rule is set on a copy of the path, so the caller's shape keeps its own rule.
        final GeneralPath path = new GeneralPath(evenOdd ? GeneralPath.WIND_EVEN_ODD : GeneralPath.WIND_NON_ZERO);
        path.append(shape, false);
        add(path, 2, gs);
    }

    /**
     * Draws a glyph outline given in glyph space.
     *
     * @param trm        text rendering matrix; its third row places the glyph
     * @param paintType  negative to stroke the outline only
     * @param glyph      the outline (a Shape); anything else is left to the glyph-path renderer
     * @param flatMatrix glyph transform when known, otherwise it is taken from trm
     */
    @Override
    public void drawMatrixPath(final float[][] trm, final int paintType, final PatternType tilingType, final Object glyph,
                                     final int r, final TextMatrix gs, final double[] flatMatrix) {
        if (!(glyph instanceof Shape)) {
            return;
        }
        // Translate first, then concatenate, so the glyph is shaped by the matrix and then moved
        // to the point in trm's third row. A six-entry flatMatrix adds its own translation to that
        // point.
        final AffineTransform at = AffineTransform.getTranslateInstance(trm[2][0], trm[2][1]);
        if (flatMatrix != null) {
            at.concatenate(new AffineTransform(flatMatrix));
        } else {
            // The second row is negated as in drawText.
            at.concatenate(new AffineTransform(trm[0][0], trm[0][1], -trm[1][0], -trm[1][1], 0, 0));
        }
        // A negative paint type strokes only; otherwise the text mode applies, and mode 4 is
        // dropped.
        add(at.createTransformedShape((Shape) glyph), paintType < 0 ? 1 : textMode & 3, gs);
    }

    /**
     * 41 crop box (Rectangle); 43 empties the display list.
     */
    @Override
    public final void setProperty(final int key, final Object value) {
        switch (key) {
            case 41:
                // The value must be a Rectangle or this throws; null makes paint fall back to the
                // page size.
                cropBox = (Rectangle) value;
                break;
            case 43:
                // The clip is reset too, so the items that follow start unclipped. Images already
                // put in the cache stay there.
                items.clear();
                clip = null;
                break;
            default:
                break;
        }
    }

    /**
     * 6: number of operators read so far.
     */
    @Override
    public final void setIntParam(final int key, final int value) {
        if (key == 6) {
            commandCount = value;
        }
    }

    private void add(final Shape shape, final int mode, final TextMatrix gs) {
        // Mode 0, or 4 (neither fill nor stroke), records nothing.
        if ((mode & 3) == 0) {
            return;
        }
        final Item item = new Item();
        item.shape = shape;
        item.mode = mode & 3;
        item.fill = gs.fillColor.getColor();
        item.stroke = gs.strokeColor.getColor();
        item.fillAlpha = fillAlpha * opacity;
        item.strokeAlpha = strokeAlpha * opacity;
        item.blendMode = blendMode;
        // widths and dashes go from user space to default user space with the matrix's scale
        final float[][] m = gs.ctm;
        // Scale is the square root of |det| of the matrix: a scale of 2 in both axes gives det 4
        // and scale 2. An x scale of 4 with a y scale of 1 also gives 2.
        final float scale = (float) Math.sqrt(Math.abs(m[0][0] * m[1][1] - m[0][1] * m[1][0]));
        // The override width is already in default user space and is used unscaled.
        item.lineWidth = (strokeOverride ? overrideWidth : gs.getLineWidth() * scale);
        item.lineCap = strokeOverride ? overrideCap : gs.getLineCap();
        item.lineJoin = gs.getLineJoin();
        // BasicStroke throws for a miter limit below 1, so smaller values are raised to 1.
        item.miterLimit = Math.max(1, gs.getMiterLimit());
        final float[] dash = gs.getDashArray();
        if (dash != null && dash.length > 0) {
            float total = 0;
            item.dash = new float[dash.length];
            for (int i = 0; i < dash.length; i++) {
                item.dash[i] = dash[i] * scale;
                total += dash[i];
            }
            // BasicStroke throws for a dash pattern that is all zero, so a pattern whose total is
            // not positive gives a solid line.
            if (total <= 0) {
                item.dash = null;
            }
            item.dashPhase = gs.getDashPhase() * scale;
        }
        item.clip = clip;
        items.add(item);
    }

    /**
     * Replays the display list onto the Graphics2D given to setGraphics.
     *
     * @param highlights areas in default user space filled over the page; may be null
     */
    @Override
    public final void paint(final Rectangle[] highlights, final Color highlightColor) {
        // The state saved here is all put back at the end, so the caller's Graphics2D leaves with
        // what it came with.
        final AffineTransform savedTransform = g2.getTransform();
        final Shape savedClip = g2.getClip();
        final Composite savedComposite = g2.getComposite();
        final Paint savedPaint = g2.getPaint();
        final Stroke savedStroke = g2.getStroke();
        final Object savedHint = g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                antialias ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF);

        // Without a crop box, the page size from setColorAt is used, starting at the origin.
        final Rectangle visible = cropBox != null ? cropBox : new Rectangle(0, 0, pageWidth, pageHeight);
        if (pageTransform != null) {
            g2.transform(pageTransform);
        } else {
            // no page transform: flip y so the top of the visible area is at the top
            g2.translate(-visible.x, visible.y + visible.height);
            g2.scale(1, -1);
        }
        // An empty visible area neither clips nor gets a background.
        if (visible.width > 0 && visible.height > 0) {
            g2.clip(visible);
            if (addBackground && !renderingPattern) {
                g2.setPaint(background);
                g2.fill(visible);
            }
        }
        final Shape pageClip = g2.getClip();

        for (final Item item : items) {
            // The clip is reset to the page for each item, so one item's clip does not narrow the
            // next.
            g2.setClip(pageClip);
            blend = item.blendMode;
            if (item.clip != null) {
                g2.clip(item.clip);
            }
            if (item.imageTransform != null) {
                applyOpacity(item.fillAlpha);
                g2.drawImage(item.imageKey != null ? imageCache.getImage(item.imageKey) : item.image, item.imageTransform, null);
                // The composite saved at the start is put back after each image.
                g2.setComposite(savedComposite);
                continue;
            }
            // The fill goes first, so in mode 3 the stroke lies on top.
            if ((item.mode & 2) == 2) {
                paintArea(2, new Area(item.shape), item.stroke, item.fill, item.strokeAlpha, item.fillAlpha);
            }
            if ((item.mode & 1) == 1) {
                // the thinnest line the device can show, for width 0 and any stroke thinner than that
                final float width = Math.max(item.lineWidth, (float) (1 / Math.max(1e-6, Math.abs(g2.getTransform().getDeterminant()) > 0
                        ? Math.sqrt(Math.abs(g2.getTransform().getDeterminant())) : 1)));
                // At scale 2 the device determinant is 4, so widths below 0.5 are raised to 0.5
                // units, one pixel. A determinant of 0 gives a width of at least 1.
                final BasicStroke stroke = new BasicStroke(width, item.lineCap, item.lineJoin, item.miterLimit,
                        item.dash, item.dashPhase);
                paintArea(1, new Area(stroke.createStrokedShape(item.shape)), item.stroke, item.fill,
                        item.strokeAlpha, item.fillAlpha);
            }
        }

        if (highlights != null && highlightColor != null) {
            // Highlights go over every item, clipped only to the page.
            g2.setClip(pageClip);
            g2.setPaint(highlightColor);
            for (final Rectangle highlight : highlights) {
                if (highlight != null) {
                    g2.fill(highlight);
                }
            }
        }

        g2.setTransform(savedTransform);
        g2.setClip(savedClip);
        g2.setComposite(savedComposite);
        g2.setPaint(savedPaint);
        g2.setStroke(savedStroke);
        // A hint the Graphics2D did not have before keeps the value set above.
        if (savedHint != null) {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, savedHint);
        }
    }

    @Override
    public String toString() {
        return "RenderContext " + (label == null ? "" : label) + " page " + page + ", " + items.size()
                + " commands, " + commandCount + " operators, blend " + blendMode;
    }
}
