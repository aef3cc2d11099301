package org.jpedal.document.forms.appearance;

import java.awt.Rectangle;
import java.nio.charset.StandardCharsets;

import org.jpedal.codec.FontSource;
import org.jpedal.document.objects.AnnotationObject;
import org.jpedal.pdf.objects.PdfObject;

/**
 * Builds the appearance of a text field from its default appearance string /DA and its value: a
 * form XObject as big as the field's /Rect that shows the value on one line.
 */
public final class AppearanceBuilder {

    private static final int SUBTYPE = 1147962727;
    private static final int FORM = 373244477;
    private static final int BBOX = 303185736;
    private static final int RESOURCES = 2004251818;
    private static final int DA = 5137;

    private final AnnotationObject annotation;
    private final PdfObject resources;
    private String value;

    /**
     * @param type      0: the field as the page shows it
     * @param resources resources the /DA font is looked up in (the AcroForm's /DR), or null
     */
    public AppearanceBuilder(final AnnotationObject annotation, final int type, final FontSource reader, final PdfObject resources) {
        this.annotation = annotation;
        this.resources = resources;
    }

    public void setValue(final String value) {
        this.value = value;
    }

    /** the form XObject with its content as decoded stream; empty content when no value is set */
    public PdfObject build() {
        final Rectangle rect = annotation.getBoundingRectangle();
        // Without /Rect the form is 0 by 0.
        final float width = rect == null ? 0 : rect.width;
        final float height = rect == null ? 0 : rect.height;

        // A null reference: the form is built here and is no object in the file.
        final PdfObject form = new PdfObject((String) null);
        form.setConstant(SUBTYPE, FORM);
        form.setFloatArray(BBOX, new float[]{0, 0, width, height});
        if (resources != null) {
            form.setDictionary(RESOURCES, resources);
        }

        final StringBuilder content = new StringBuilder();
        if (value != null && !value.isEmpty()) {
            final byte[] da = annotation.getByteArray(DA);
            final String daText = da == null ? "" : new String(da, StandardCharsets.ISO_8859_1);
            final float size = fontSize(daText, height);
            // the line sits in the middle of the field, its baseline a fifth of the size above the bottom of the text
            final float baseline = Math.max(1, (height - size) / 2 + size * 0.2f);
            // Clips 1 unit inside the field: a 100 by 20 field clips to 1 1 98 18.
            content.append("/Tx BMC q 1 1 ").append(width - 2).append(' ').append(height - 2).append(" re W n BT ")
                    .append(daText.replaceAll("(^|\\s)0(\\s+Tf)", "$1" + size + "$2"))
                    .append(" 2 ").append(baseline).append(" Td (").append(escape(value)).append(") Tj ET Q EMC");
        }
        // With no value the form still exists, with empty content.
        form.setDecodedStream(content.toString().getBytes(StandardCharsets.ISO_8859_1));
        return form;
    }

    /** the size before Tf in /DA; 0 (auto) becomes one that fits the height */
    private static float fontSize(final String da, final float height) {
        final String[] tokens = da.trim().split("\\s+");
        // The first Tf whose preceding token is a positive number wins. A zero or negative size
        // goes on to the next Tf.
        for (int i = 1; i < tokens.length; i++) {
            if ("Tf".equals(tokens[i])) {
                try {
                    final float size = Float.parseFloat(tokens[i - 1]);
                    if (size > 0) {
                        return size;
                    }
                } catch (final NumberFormatException e) {
                    // A size that is no number stops the search and falls back to the height.
                    break;
                }
            }
        }
        // 70% of the height and at least 1: a 20-high field gets 14.
        return Math.max(1, height * 0.7f);
    }

    private static String escape(final String text) {
        // Backslashes come first. Otherwise the backslashes added before the parentheses would be
        // doubled too.
        return text.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
    }
}
