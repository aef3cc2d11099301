package org.jpedal.objects;

import java.awt.Shape;
import java.awt.geom.Area;
import java.nio.charset.StandardCharsets;

import org.jpedal.color.PdfColorSpace;
import org.jpedal.model.TransformState;
import org.jpedal.model.pdf.GraphicsStateObject;
import org.jpedal.pdf.objects.PdfObject;

/**
 * The graphics state of a content stream: the current transformation matrix, colours and colour
 * spaces, line style, clip, alpha and blend mode, and the text state. q saves a copy, Q brings it
 * back.
 */
public final class TextMatrix {

    /** current transformation matrix, row-vector form (translation in the third row) */
    public float[][] ctm = {{1, 0, 0}, {0, 1, 0}, {0, 0, 1}};

    /** rows of the matrix before the last cm */
    public float[][] lastCtm = new float[3][3];

    /** origin of the matrix */
    public float x, y;

    public PdfColorSpace fillColor = new PdfColorSpace();

    public PdfColorSpace strokeColor = new PdfColorSpace();

    /** soft mask of the /ExtGState in force; null for none */
    public PdfObject softMask;

    private TransformState textState = new TransformState();

    /** text render mode as sent to the renderer: Tr 0 (fill) gives 2 */
    private int textRenderMode = 2;

    /** 1 stroke, 2 fill, 3 both */
    private int renderMode = 2;

    private float lineWidth = 1;

    private int lineCap;

    private int lineJoin;

    private int miterLimit = 10;

    private float[] dashArray = new float[0];

    private int dashPhase;

    /** top of the page in default user space (media box y plus height), where y-down output starts */
    private int pageOffset;

    /** clip in default user space; null when nothing is clipped */
    private Area clip;

    /** clip before the first glyph of a text clip, and the union of the glyphs added since */
    private Area clipBeforeText, textClip;

    private float strokeAlpha = 1, fillAlpha = 1;

    private int blendMode;

    public TextMatrix() {
    }

    public TextMatrix(final float x, final float y) {
        this.x = x;
        this.y = y;
        ctm[2][0] = x;
        ctm[2][1] = y;
    }

    public TextMatrix(final TextMatrix gs) {
        ctm = copy(gs.ctm);
        lastCtm = copy(gs.lastCtm);
        x = gs.x;
        y = gs.y;
        fillColor = gs.fillColor.copy();
        strokeColor = gs.strokeColor.copy();
        textState = new TransformState(gs.textState);
        textRenderMode = gs.textRenderMode;
        renderMode = gs.renderMode;
        lineWidth = gs.lineWidth;
        lineCap = gs.lineCap;
        lineJoin = gs.lineJoin;
        miterLimit = gs.miterLimit;
        dashArray = gs.dashArray.clone();
        dashPhase = gs.dashPhase;
        pageOffset = gs.pageOffset;
        clip = gs.clip == null ? null : new Area(gs.clip);
        strokeAlpha = gs.strokeAlpha;
        fillAlpha = gs.fillAlpha;
        blendMode = gs.blendMode;
        softMask = gs.softMask;
    }

    private static float[][] copy(final float[][] m) {
        final float[][] result = new float[m.length][];
        for (int i = 0; i < m.length; i++) {
            result[i] = m[i] == null ? null : m[i].clone();
        }
        return result;
    }

    public TransformState getTransformState() {
        return textState;
    }

    public void setTransformState(final TransformState textState) {
        this.textState = textState;
    }

    public int getTextRenderMode() {
        return textRenderMode;
    }

    public void setTextRenderMode(final int textRenderMode) {
        this.textRenderMode = textRenderMode;
    }

    public int getRenderMode() {
        return renderMode;
    }

    /**
     * @param renderMode 1 stroke, 2 fill, 3 fill and stroke
     */
    public void setRenderMode(final int renderMode) {
        this.renderMode = renderMode;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public void setLineWidth(final float lineWidth) {
        this.lineWidth = lineWidth;
    }

    public int getLineCap() {
        return lineCap;
    }

    /**
     * @param lineCap 0 butt, 1 round, 2 projecting square
     */
    public void setLineCap(final int lineCap) {
        this.lineCap = lineCap;
    }

    public int getLineJoin() {
        return lineJoin;
    }

    /**
     * @param lineJoin 0 miter, 1 round, 2 bevel
     */
    public void setLineJoin(final int lineJoin) {
        this.lineJoin = lineJoin;
    }

    public int getMiterLimit() {
        return miterLimit;
    }

    public void setMiterLimit(final int miterLimit) {
        this.miterLimit = miterLimit;
    }

    public float[] getDashArray() {
        return dashArray;
    }

    public void setDashArray(final float[] dashArray) {
        this.dashArray = dashArray;
    }

    public int getDashPhase() {
        return dashPhase;
    }

    public void setDashPhase(final int dashPhase) {
        this.dashPhase = dashPhase;
    }

    public void setPageOffset(final int pageOffset) {
        this.pageOffset = pageOffset;
    }

    /**
     * Intersects the clip with an area (W n); a null area leaves nothing visible.
     */
    public void updateClip(final Area area) {
        final Area next = area == null ? new Area() : new Area(area);
        if (clip != null) {
            next.intersect(clip);
        }
        clip = next;
        textClip = null;
    }

    /**
     * Replaces the clip; null clips nothing.
     */
    public void setClip(final Area clip) {
        this.clip = clip;
        textClip = null;
    }

    public Area getClip() {
        return clip;
    }

    public Shape getClipShape() {
        return clip;
    }

    /**
     * Adds a glyph outline to the text clip (Tr 4 to 7): the clip becomes the clip before the
     * text intersected with the union of the glyphs.
     */
    public void addClipShape(final Area glyph) {
        if (textClip == null) {
            clipBeforeText = clip;
            textClip = new Area(glyph);
        } else {
            textClip.add(glyph);
        }
        clip = new Area(textClip);
        if (clipBeforeText != null) {
            clip.intersect(clipBeforeText);
        }
    }

    /**
     * @param type 1 stroke (CA), 2 fill (ca)
     */
    public float getAlpha(final int type) {
        return type == 1 ? strokeAlpha : fillAlpha;
    }

    public void setAlpha(final int type, final float alpha) {
        if (type == 1) {
            strokeAlpha = alpha;
        } else {
            fillAlpha = alpha;
        }
    }

    /**
     * gs: takes the entries of an /ExtGState dictionary (LW, LC, LJ, ML, D, CA, ca, BM, SMask);
     * entries it does not hold leave the state as it is.
     */
    public void applyGraphicsState(final GraphicsStateObject state) {
        final float width = state.getFloatNumber(7207);
        if (width >= 0) {
            lineWidth = width;
        }
        final int cap = state.getInt(7187);
        if (cap >= 0) {
            lineCap = cap;
        }
        final int join = state.getInt(7194);
        if (join >= 0) {
            lineJoin = join;
        }
        final float miter = state.getFloatNumber(7452);
        if (miter >= 0) {
            miterLimit = (int) miter;
        }
        // D is [dashArray dashPhase]
        final byte[][] dash = state.getKeyArray(20);
        if (dash != null && dash.length == 2) {
            final String values = new String(dash[0], StandardCharsets.ISO_8859_1).replace('[', ' ').replace(']', ' ').trim();
            final String[] parts = values.isEmpty() ? new String[0] : values.split("\\s+");
            dashArray = new float[parts.length];
            for (int i = 0; i < parts.length; i++) {
                dashArray[i] = Float.parseFloat(parts[i]);
            }
            dashPhase = (int) Float.parseFloat(new String(dash[1], StandardCharsets.ISO_8859_1).trim());
        }
        final float stroke = state.getFloatNumber(4881);
        if (stroke >= 0) {
            strokeAlpha = stroke;
        }
        final float fill = state.getFloatNumber(13105);
        if (fill >= 0) {
            fillAlpha = fill;
        }
        final int blend = state.getConstant(4637);
        if (blend != -1) {
            blendMode = blend;
        }
        // a dictionary sets the soft mask, the name /None removes it
        final Object mask = state.getRawValue(489767774);
        if (mask != null) {
            softMask = state.getDictionary(489767774);
        }
    }

    public int getBlendMode() {
        return blendMode;
    }

    public void setBlendMode(final int blendMode) {
        this.blendMode = blendMode;
    }
}
