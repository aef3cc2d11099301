/*
 * Holds a file specification dictionary under a fixed object type id; EF, a dictionary in PdfTypes
 * (kind 1), is its one key field.
 */
package org.jpedal.model.pdf;

import org.jpedal.pdf.objects.PdfObject;

/** A file specification or embedded file. */
public class PdfStreamObject extends PdfObject {

    PdfObject EF;

    public PdfStreamObject(final String ref) {
        super(ref);
    }

    public PdfStreamObject(final int ref, final int generation) {
        super(ref, generation);
    }

    @Override
    public int getObjectType() {
        return 1501131112; // Filespec
    }
}
