/*
 * Holds a resource dictionary; each field's key has kind 2 in PdfTypes, a dictionary of key pairs,
 * and typeOfId gives 1 or 40 for the values held under such a key.
 */
package org.jpedal.n.d;

import org.jpedal.pdf.objects.PdfObject;

/** A resource dictionary. */
public class ah extends PdfObject {

    PdfObject Font;
    PdfObject XObject;
    PdfObject ExtGState;
    PdfObject ColorSpace;
    PdfObject Pattern;
    PdfObject Shading;
    PdfObject Properties;

    public ah(final String ref) {
        super(ref);
    }

    public ah(final int ref, final int generation) {
        super(ref, generation);
    }

    @Override
    public int getObjectType() {
        return 2004251818; // Resources
    }
}
