/*
 * Holds /DecodeParms; its four Integer fields match the int kind (6) their keys have in PdfTypes,
 * and BitsPerComponent is also a required key there.
 */
package org.jpedal.n.d;

import org.jpedal.pdf.objects.PdfObject;

/** A /DecodeParms dictionary. */
public class e extends PdfObject {

    Integer Predictor;
    Integer Colors;
    Integer Columns;
    Integer BitsPerComponent;

    public e(final String ref) {
        super(ref);
    }

    public e(final int ref, final int generation) {
        super(ref, generation);
    }

    @Override
    public int getObjectType() {
        return 1888135062; // DecodeParms
    }
}
