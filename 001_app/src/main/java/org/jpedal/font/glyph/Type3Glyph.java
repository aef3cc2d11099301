package org.jpedal.font.glyph;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;

import org.jpedal.clip.RenderTarget;
import org.jpedal.display.GlyphRecorder;
import org.jpedal.objects.TextMatrix;
import org.jpedal.utils.MatrixUtils;

/**
 * One glyph of a Type3 font, as its content stream drew it, drawn again where the font shows it.
 */
public final class Type3Glyph {

    private final GlyphRecorder glyph;

    public final int width, height;

    /**
     * Only stored and returned by getRenderScale; render applies scaling, not this value.
     */
    private final float renderScale;

    /** from the space the glyph was recorded in to glyph space */
    private float scaling = 1;

    public Type3Glyph(final GlyphRecorder glyph, final int width, final int height, final float renderScale) {
        this.glyph = glyph;
        this.width = width;
        this.height = height;
        this.renderScale = renderScale;
    }

    public void setScaling(final float scaling) {
        this.scaling = scaling;
    }

    /**
     * Draws the glyph: its shapes filled in the fill colour of gs, and its images.
     *
     * @param glyphToUser glyph space (FontMatrix included) to user space, row-vector form
     */
    public void render(final RenderTarget target, final TextMatrix gs, final float[][] glyphToUser) {
        // Row-vector matrix {a b; c d; e f} goes into AffineTransform(m00=a, m10=b, m01=c, m11=d,
        // m02=e, m12=f).
        final AffineTransform at = new AffineTransform(glyphToUser[0][0], glyphToUser[0][1], glyphToUser[1][0],
                glyphToUser[1][1], glyphToUser[2][0], glyphToUser[2][1]);
        // Scaling after building the matrix acts first on the points: recorded space is scaled
        // into glyph space, then mapped to user space. A scaling of 0.001 turns 1000 recorded
        // units into 1.
        at.scale(scaling, scaling);
        if (!glyph.shapes.isEmpty()) {
            // The shapes are merged into one Area, so overlaps fill once in a single fillShape
            // call.
            final Area area = new Area();
            for (final Shape shape : glyph.shapes) {
                area.add(new Area(shape));
            }
            area.transform(at);
            target.fillShape(gs, area, false);
        }
        for (int i = 0; i < glyph.images.size(); i++) {
            // Each image gets its own matrix, so concatenating leaves at unchanged for the next
            // image.
            final AffineTransform image = new AffineTransform(at);
            image.concatenate(glyph.imageTransforms.get(i));
            // The ctm is set on a separate TextMatrix built from gs, never on gs itself.
            final TextMatrix imageState = new TextMatrix(gs);
            imageState.ctm = MatrixUtils.fromAffineTransform(image);
            final java.awt.image.BufferedImage picture = glyph.images.get(i);
            target.addImage(0, picture, imageState, true, glyph.getKey(), i);
        }
    }

    public float getRenderScale() {
        return renderScale;
    }
}
