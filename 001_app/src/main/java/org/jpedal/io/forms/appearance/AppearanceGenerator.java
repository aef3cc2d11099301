/*
 * Builds a plain appearance stream for a widget annotation and stores it under N in the widget's
 * existing /AP dictionary. generate turns the /MK background and border arrays into colour
 * operators through colour. It then writes a fill of the box, an inset stroke, or both, into a
 * small form object. Nothing changes when /MK, the rectangle or /AP is missing, or when neither
 * array gives an operator.
 */
package org.jpedal.io.forms.appearance;

import java.awt.Rectangle;
import java.nio.charset.StandardCharsets;

import org.jpedal.codec.FontSource;
import org.jpedal.document.objects.AnnotationObject;
import org.jpedal.pdf.objects.PdfObject;

/**
 * Gives a widget that has no usable normal appearance a plain one: its box filled with the
 * background colour /MK /BG and outlined in the border colour /MK /BC. A widget with neither
 * colour gets none.
 */
public final class AppearanceGenerator {

    private static final int AP = 4384;
    private static final int N = 30;
    private static final int MK = 7451;
    private static final int BG = 4631;
    private static final int BC = 4627;
    private static final int SUBTYPE = 1147962727;
    private static final int FORM = 373244477;
    private static final int BBOX = 303185736;
    private static final int LENGTH = 1043816557;

    private AppearanceGenerator() {
    }

    public static void generate(final AnnotationObject annotation, final FontSource reader) {
        final PdfObject mk = annotation.getDictionary(MK);
        final Rectangle rect = annotation.getBoundingRectangle();
        final PdfObject ap = annotation.getDictionary(AP);
        if (mk == null || rect == null || ap == null) {
            return;
        }
        final String fill = colour(mk.getFloatArray(BG), false);
        final String stroke = colour(mk.getFloatArray(BC), true);
        if (fill == null && stroke == null) {
            return;
        }
        final StringBuilder content = new StringBuilder();
        if (fill != null) {
            // The fill covers the whole box from the form origin, so a 100 by 20 rectangle gives
            // "0 0 100 20 re f". q and Q keep the colour from leaking out.
            content.append("q ").append(fill).append(" 0 0 ").append(rect.width).append(' ').append(rect.height).append(" re f Q\n");
        }
        if (stroke != null) {
            // A 1-unit line centred half a unit inside each edge stays within the box. For 100 by
            // 20 the path is 0.5 0.5 99 19, so the ink spans 0 to 100.
            content.append("q ").append(stroke).append(" 1 w 0.5 0.5 ").append(rect.width - 1).append(' ')
                    .append(rect.height - 1).append(" re S Q\n");
        }
        final byte[] data = content.toString().getBytes(StandardCharsets.ISO_8859_1);
        final PdfObject form = new PdfObject((String) null);
        form.setConstant(SUBTYPE, FORM);
        form.setFloatArray(BBOX, new float[]{0, 0, rect.width, rect.height});
        // The content is uncompressed, so the same bytes serve as both the raw and the decoded
        // stream, and the length is their count.
        form.setInt(LENGTH, data.length);
        form.stream = data;
        form.setDecodedStream(data);
        // Replaces any appearance already stored under N.
        ap.setDictionary(N, form);
    }

    /** the colour operator for a gray, RGB or CMYK array, or null for none */
    private static String colour(final float[] c, final boolean stroke) {
        if (c == null) {
            return null;
        }
        // Each component is written as a Java float followed by a space, so {1, 0, 0} for a border
        // becomes "1.0 0.0 0.0 RG".
        final StringBuilder op = new StringBuilder();
        for (final float v : c) {
            op.append(v).append(' ');
        }
        // The component count picks gray, RGB or CMYK. Any other count, an empty array included,
        // gives null, which generate treats as no colour.
        switch (c.length) {
            case 1:
                return op.append(stroke ? "G" : "g").toString();
            case 3:
                return op.append(stroke ? "RG" : "rg").toString();
            case 4:
                return op.append(stroke ? "K" : "k").toString();
            default:
                return null;
        }
    }
}
