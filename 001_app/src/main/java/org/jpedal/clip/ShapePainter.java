/*
 * Fills and/or strokes an Area on g2, first swapping a matching colour for the replacement colour
 * when one is set. The paint and composite captured on entry are restored, so they return to their
 * entry values. The stroke set by the stroke pass stays on g2.
 */
package org.jpedal.clip;

import java.awt.BasicStroke;
import java.awt.Composite;
import java.awt.Paint;
import java.awt.geom.Area;

import org.jpedal.color.PdfColor;
import org.jpedal.color.PdfPaint;
import org.jpedal.store.ColorValue;
import org.jpedal.parser.RenderSettings;

/**
 * Shared fill/stroke painting logic for vector shapes, performing
 * the final Graphics2D fill/draw.
 */
abstract class ShapePainter extends RendererBase {

    /**
     * Render a filled/stroked area.
     *
     * @param mode_to_render bit value 2 fills the area, bit value 1 strokes it
     * @param rect        the shape to render
     * @param strokeCol   stroke colour
     * @param col         fill colour
     * @param stroking    stroke opacity
     * @param nonstroking fill opacity
     */
    final void paintArea(final int mode_to_render,
                                final Area rect,
                                PdfPaint strokeCol,
                                PdfPaint col,
                                final float stroking,
                                final float nonstroking) {

        // Captured before either pass so both can restore the entry state; mode 3 runs the fill
        // and then the stroke.
        final Paint lastPaint = g2.getPaint();
        final Composite lastComposite = g2.getComposite();

        // fill
        if ((mode_to_render & 2) == 2) {

            // Replacement applies only when a replacement colour is set, the range is unset
            // (either end -1) or ordered, and the fill's RGB matches; the new PdfColor is built
            // from red, green and blue alone.
            if (col != null && replacementColor != null &&
                    (replaceStart == -1 || replaceEnd == -1 || replaceStart <= replaceEnd) &&
                    matchesColor(col.getRGB())) {

                col = new PdfColor(
                        replacementColor.getRed(),
                        replacementColor.getGreen(),
                        replacementColor.getBlue());
            }

            // With a delegate target set, g2's current paint is left as it is and the fill uses
            // that paint.
            if (delegateTarget == null) {
                final ColorValue config = RenderSettings.config;
                g2.setPaint(col);
            }
            applyOpacity(nonstroking);
            g2.fill(rect);
            // The composite is restored right after the fill, so the stroke pass starts from the
            // entry composite and applies its own opacity.
            g2.setComposite(lastComposite);
        }

        // stroke
        if ((mode_to_render & 1) == 1) {
            // Same replacement test, applied to the stroke colour.
            if (strokeCol != null && replacementColor != null &&
                    (replaceStart == -1 || replaceEnd == -1 || replaceStart <= replaceEnd) &&
                    matchesColor(strokeCol.getRGB())) {
                strokeCol = new PdfColor(
                        replacementColor.getRed(),
                        replacementColor.getGreen(),
                        replacementColor.getBlue());
            }
            if (delegateTarget == null) {
                final ColorValue config = RenderSettings.config;
                g2.setPaint(strokeCol);
            }

            applyOpacity(stroking);
            // The width is the user-space size of one device unit along x: scaleX 2 gives 0.5, and
            // scaleX -4 gives -0.25, which is made positive below.
            float width = (float) (1D / g2.getTransform().getScaleX());

            if (width < 0) {
                width = 0 - width;
            }
            g2.setStroke(new BasicStroke(width));

            // Below 0.1 (scaleX above 10) the outline is drawn with that stroke; otherwise the
            // stroke pass fills the whole area, e.g. scaleX 2 gives 0.5 and a fill.
            if (width < 0.1f) {
                g2.draw(rect);
            } else {
                g2.fill(rect);
            }
            g2.setComposite(lastComposite);
        }

        // restore the previous paint
        g2.setPaint(lastPaint);
    }
}
