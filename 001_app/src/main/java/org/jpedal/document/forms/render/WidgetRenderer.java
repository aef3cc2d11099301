package org.jpedal.document.forms.render;

import java.awt.BasicStroke;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.GeneralPath;

import org.jpedal.clip.RenderTarget;
import org.jpedal.document.objects.AnnotationObject;
import org.jpedal.objects.TextMatrix;
import org.jpedal.pdf.objects.PdfObject;

/**
 * Draws the markup annotations that are shown without an appearance stream: highlights (their
 * /QuadPoints filled see-through), ink highlights (their /InkList stroked) and text notes (a note
 * box at the corner of /Rect), all in the annotation's colour /C.
 */
public final class WidgetRenderer {

    private static final int SUBTYPE = 1147962727;
    private static final int HIGHLIGHT = 1919840408;
    private static final int TEXT = 607471684;
    private static final int C = 19;
    private static final int CA = 4881;
    private static final int QUADPOINTS = 1785890247;
    private static final int INKLIST = 475169151;
    private static final int BS = 4643;
    private static final int W = 39;

    /** the size of the box a note without appearance is shown as */
    private static final int NOTE_WIDTH = 20, NOTE_HEIGHT = 18;

    private WidgetRenderer() {
    }

    public static void drawWidget(final AnnotationObject annotation, final RenderTarget renderer, final int page, final PdfObject pageObject) {
        // No /C, or one of a length other than 1, 3 or 4, draws nothing. The return comes before
        // any alpha is set.
        final int rgb = colour(annotation.getFloatArray(C));
        if (rgb == -1) {
            return;
        }
        final TextMatrix gs = new TextMatrix();
        // Only the fill colour is set: ink lines are turned into outlines and filled as well.
        gs.fillColor.setRGB(rgb);

        // A negative result is taken as /CA not set.
        final float alpha = annotation.getFloatNumber(CA);
        final Shape shape;
        if (annotation.getConstant(SUBTYPE) == HIGHLIGHT) {
            shape = quads(annotation.getFloatArray(QUADPOINTS));
            // without /CA the mark is half see-through, so the text under it stays readable
            renderer.setAlpha(2, alpha >= 0 ? alpha : 0.5f, 0);
        } else if (annotation.getConstant(SUBTYPE) == TEXT) {
            final Rectangle rect = annotation.getBoundingRectangle();
            // A fixed box at the top left of /Rect, with y growing upward as in page space.
            shape = rect == null ? null : new Rectangle(rect.x, rect.y + rect.height - NOTE_HEIGHT, NOTE_WIDTH, NOTE_HEIGHT);
            renderer.setAlpha(2, alpha >= 0 ? alpha : 1, 0);
        } else {
            final PdfObject border = annotation.getDictionary(BS);
            // A missing /BS, or a negative /W, gives width 1.
            final float width = border == null || border.getFloatNumber(W) < 0 ? 1 : border.getFloatNumber(W);
            final Object[] lines = annotation.getObjectArray(INKLIST);
            shape = lines == null ? null : new BasicStroke(width, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
                    .createStrokedShape(polylines(lines));
            renderer.setAlpha(2, alpha >= 0 ? alpha : 1, 0);
        }
        if (shape != null) {
            renderer.fillShape(gs, shape, false);
        }
        // Back to opaque, so drawing after the annotation is not see-through.
        renderer.setAlpha(2, 1, 0);
    }

    /** a gray, RGB or CMYK colour as RGB, -1 for none */
    private static int colour(final float[] c) {
        if (c == null) {
            return -1;
        }
        final float r, g, b;
        switch (c.length) {
            case 1:
                r = g = b = c[0];
                break;
            case 3:
                r = c[0];
                g = c[1];
                b = c[2];
                break;
            case 4:
                // CMYK to RGB: [0 0 0 0.5] gives 0.5 for each, so 128 and colour 0x808080.
                r = (1 - c[0]) * (1 - c[3]);
                g = (1 - c[1]) * (1 - c[3]);
                b = (1 - c[2]) * (1 - c[3]);
                break;
            default:
                return -1;
        }
        // Each component is masked to 8 bits so it cannot spill into its neighbour.
        return (Math.round(r * 255) & 255) << 16 | (Math.round(g * 255) & 255) << 8 | Math.round(b * 255) & 255;
    }

    /** the quadrilaterals, each of four corners, as one shape */
    private static Shape quads(final float[] points) {
        if (points == null) {
            return null;
        }
        final GeneralPath path = new GeneralPath();
        // Trailing numbers short of eight are ignored.
        for (int i = 0; i + 7 < points.length; i += 8) {
            // corners in the order the PDF writers use: top left, top right, bottom left, bottom right
            path.moveTo(points[i], points[i + 1]);
            path.lineTo(points[i + 2], points[i + 3]);
            // Corners 1, 2, 4, 3 go round the quadrilateral instead of crossing it.
            path.lineTo(points[i + 6], points[i + 7]);
            path.lineTo(points[i + 4], points[i + 5]);
            path.closePath();
        }
        return path;
    }

    private static Shape polylines(final Object[] lines) {
        final GeneralPath path = new GeneralPath();
        for (final Object line : lines) {
            if (line instanceof PdfObject) {
                // PdfObject entries are skipped. Other entries are read from their text.
                continue;
            }
            // "[10 20 30 40]" gives a move to 10,20 and a line to 30,40. An odd last number is
            // dropped, and a token that is no number throws NumberFormatException out of
            // drawWidget.
            final String[] numbers = line.toString().replace('[', ' ').replace(']', ' ').trim().split("\\s+");
            for (int i = 0; i + 1 < numbers.length; i += 2) {
                final float x = Float.parseFloat(numbers[i]);
                final float y = Float.parseFloat(numbers[i + 1]);
                if (i == 0) {
                    // Each list starts with a move, so separate lines are not joined.
                    path.moveTo(x, y);
                } else {
                    path.lineTo(x, y);
                }
            }
        }
        return path;
    }
}
