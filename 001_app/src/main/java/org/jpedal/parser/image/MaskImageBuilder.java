package org.jpedal.parser.image;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

import org.jpedal.clip.RenderContext;
import org.jpedal.codec.FontResources;
import org.jpedal.codec.FontSource;
import org.jpedal.objects.TextMatrix;
import org.jpedal.parser.PageDecoder;
import org.jpedal.parser.RenderState;
import org.jpedal.parser.StreamViewer;
import org.jpedal.pdf.objects.PdfObject;

/**
 * Draws the content of a form (a soft mask's transparency group) into an image, as the basis of
 * soft masks and of masked fills.
 */
public final class MaskImageBuilder {

    private static final int RESOURCES = 2004251818;

    private MaskImageBuilder() {
    }

    /**
     * The area from (x0, y0) to (x1, y1) of the form's space drawn into an ARGB image, scale pixels
     * to a unit, bottom row first (its callers draw it flipped); transparent where the form draws nothing.
     *
     * @param state the caller's render state and resources, not needed here: the form's content is
     *              decoded with the form's own /Resources
     * @param continueOnError go on decoding the form after an error in its content
     * @param gs the graphics state the mask is set in, the starting state of the form's content
     *           (with the form's space as its matrix and no soft mask)
     */
    public static BufferedImage createMaskImage(final PdfObject form, final int x0, final int x1, final int y0, final int y1,
                                                final FontSource fontSource, final RenderState state, final StreamViewer resources,
                                                final int displaySize, final float transparency, final boolean continueOnError,
                                                final float scale, final TextMatrix gs) {
        // At least one pixel each way, so a zero-sized area still gives a valid image. For
        // example, a width of 10 at scale 1.5 gives 15 pixels.
        final int width = Math.max(1, (int) Math.ceil(Math.abs(x1 - x0) * scale));
        final int height = Math.max(1, (int) Math.ceil(Math.abs(y1 - y0) * scale));
        final BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        final byte[] content = fontSource.readStream(form, true, true, false, false, false, null);
        // With no content, the result is a fully transparent image of the full size.
        if (content == null) {
            return image;
        }
        final FontResources cache = fontSource.getImageCache();
        final RenderContext renderer = new RenderContext(0, false, 20, cache);
        final PageDecoder decoder = new PageDecoder(fontSource);
        decoder.setRenderFlags(true, true, 3, 65, continueOnError);
        decoder.setProperty(-8, cache);
        decoder.setDisplaySize(displaySize);
        decoder.setTransparency(transparency);
        decoder.setRenderer(renderer);
        final PdfObject formResources = form.getDictionary(RESOURCES);
        if (formResources != null) {
            decoder.readResources(formResources, false);
        }
        final TextMatrix start = gs == null ? new TextMatrix() : new TextMatrix(gs);
        // The form is drawn in its own space and is placed by toImage below. The soft mask is
        // cleared so the mask is not applied to its own content.
        start.ctm = new float[][]{{1, 0, 0}, {0, 1, 0}, {0, 0, 1}};
        start.softMask = null;
        decoder.decodeStream(start, content);

        // y up in the form and in the image: the bottom row first
        final int left = Math.min(x0, x1);
        final int bottom = Math.min(y0, y1);
        final AffineTransform toImage = new AffineTransform();
        // The scale is applied after the translation, so (left, bottom) maps to pixel (0, 0). With
        // left 10, bottom 20 and scale 2, (15, 25) maps to (10, 10).
        toImage.scale(scale, scale);
        toImage.translate(-left, -bottom);
        // The clip is in the form's space and covers the requested area.
        renderer.setTransformClip(toImage, new Rectangle(left, bottom, Math.abs(x1 - x0), Math.abs(y1 - y0)));
        final Graphics2D g2 = image.createGraphics();
        renderer.setGraphics(g2);
        renderer.paint(null, null);
        g2.dispose();
        return image;
    }
}
