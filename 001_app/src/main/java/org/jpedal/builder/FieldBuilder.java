package org.jpedal.builder;

import org.jpedal.document.objects.FormField;
import org.jpedal.errors.PdfException;
import org.jpedal.parser.AnnotationRenderer;
import org.jpedal.parser.PageDecoder;
import org.jpedal.pdf.objects.PdfObject;

/**
 * Draws a field into the page being decoded (flattening it) through its appearance stream.
 */
public final class FieldBuilder {

    private static final int AP = 4384;
    private static final int N = 30;
    private static final int MK = 7451;
    private static final int SUBTYPE = 1147962727;
    private static final int HIGHLIGHT = 1919840408;
    private static final int IT = 6436;

    /**
     * @param asImage   draw the appearance as an image rather than as content
     * @param resources the AcroForm's default resources, for appearances built from /DA
     */
    public void build(final PageDecoder decoder, final FormField field, final boolean asImage, final PdfObject resources) throws PdfException {
        // the renderer reads /AP, and /MK when /AP has no /N, unchecked; only highlights and ink highlights
        // are drawn without them
        final PdfObject ap = field.getDictionary(AP);
        // && binds before ||. A highlight or ink highlight is drawn even without /AP. Any other
        // field needs /AP holding /N, or /AP plus /MK on the field itself; otherwise nothing is
        // drawn. /MK is looked up on the field, not in /AP.
        if (ap != null && (ap.getDictionary(N) != null || field.getDictionary(MK) != null)
                || field.getConstant(SUBTYPE) == HIGHLIGHT || "InkHighlight".equals(field.getName(IT))) {
            new AnnotationRenderer().drawAppearance(decoder, field, asImage, resources);
        }
    }
}
