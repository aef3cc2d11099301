package org.jpedal.render;

import java.awt.image.BufferedImage;

import org.jpedal.clip.RenderTarget;
import org.jpedal.objects.TextMatrix;

/**
 * Where decoded images are drawn: onto a render target, in the unit square of the graphics state.
 * Without a render target (the default) images are only decoded.
 */
public final class ImageTarget {

    /**
     * Null, as with the no-argument constructor, means images are only decoded and never drawn.
     */
    private final RenderTarget renderTarget;
    private final TextMatrix gs;
    private final int id;

    public ImageTarget() {
        this(null, null, 0);
    }

    public ImageTarget(final RenderTarget renderTarget, final TextMatrix gs, final int id) {
        this.renderTarget = renderTarget;
        this.gs = gs;
        this.id = id;
    }

    /** the graphics state's matrix, or null when there is none */
    public float[][] getMatrix() {
        return gs == null ? null : gs.ctm;
    }

    /**
     * Draws only when both a render target and a graphics state were given; otherwise this does
     * nothing.
     */
    public void draw(final BufferedImage image, final String name) {
        if (renderTarget != null && gs != null) {
            renderTarget.addImage(id, image, gs, false, name, id);
        }
    }
}
