package org.jpedal.document.objects;

import org.jpedal.io.ObjectList;
import org.jpedal.model.objects.PdfTypes;
import org.jpedal.pdf.objects.PdfObject;

/**
 * The normal appearances (/AP /N) of an annotation.
 */
public final class AppearanceHelper {

    private static final int AP = 4384;
    private static final int N = 30;
    private static final int OFF = 2045494;

    private AppearanceHelper() {
    }

    /**
     * @return {/N as read, the appearance of the on state, the appearance of the Off state}; when
     * /N is one stream it stands for both states. Entries are null where there is none.
     */
    public static Object[] getAppearances(final AnnotationObject annotation, final ObjectList reader) {
        final PdfObject ap = annotation.getDictionary(AP);
        final PdfObject n = ap == null ? null : ap.getDictionary(N);
        // Three copies of the stream, or three nulls when there is no /AP /N.
        if (n == null || n.stream != null) {
            return new Object[]{n, n, n};
        }
        final String onState = annotation.getOnState();
        // Without an on state, that entry is null.
        final PdfObject on = onState == null ? null : n.getDictionary(PdfTypes.keyId(onState));
        return new Object[]{n, on, n.getDictionary(OFF)};
    }

    /** whether the value /V is a name (a button's state) rather than text to show */
    public static boolean isSimplePath(final AnnotationObject annotation) {
        return annotation.getName(38) != null;
    }
}
