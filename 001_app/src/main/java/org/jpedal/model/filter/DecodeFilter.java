package org.jpedal.model.filter;

import org.jpedal.pdf.objects.PdfObject;

/**
 * Chooses which forms and images of a page the interpreter decodes, and which optional content
 * (marked content naming a layer) is shown.
 */
public interface DecodeFilter {

    /**
     * The only method here without a default.
     */
    boolean accepts(PdfObject object);

    /** the raw /Properties entry of a layer met in the content stream */
    default void addProperties(final byte[] properties, final String name) {
    }

    /** whether the content of the named layer is drawn; a filter that knows no layers gives the default */
    default boolean isVisible(final String name, final boolean byDefault) {
        // Without an override every layer keeps byDefault, whatever addProperties received.
        return byDefault;
    }
}
