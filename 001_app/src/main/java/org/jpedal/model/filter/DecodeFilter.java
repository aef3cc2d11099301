package org.jpedal.model.filter;

import org.jpedal.pdf.objects.PdfObject;

/**
 * Chooses which forms and images of a page the interpreter decodes.
 */
public interface DecodeFilter {

    boolean accepts(PdfObject object);
}
