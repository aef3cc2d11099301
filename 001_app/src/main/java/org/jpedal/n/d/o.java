/*
 * Holds the document information dictionary as Strings; PdfTypes gives Title through Producer the
 * text string kind (25) and both dates the plain string kind (4).
 */
package org.jpedal.n.d;

import org.jpedal.pdf.objects.PdfObject;

/** The document information dictionary. */
public class o extends PdfObject {

    String Title;
    String Author;
    String Subject;
    String Keywords;
    String Creator;
    String Producer;
    String CreationDate;
    String ModDate;

    public o(final String ref) {
        super(ref);
    }

    public o(final int ref, final int generation) {
        super(ref, generation);
    }

    @Override
    public int getObjectType() {
        return 423507519; // Info
    }
}
