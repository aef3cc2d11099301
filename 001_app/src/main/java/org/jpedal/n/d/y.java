/*
 * Tags an outline item or action dictionary with a fixed object type id; it declares no key fields
 * of its own.
 */
package org.jpedal.n.d;

import org.jpedal.pdf.objects.PdfObject;

/** An outline item or action dictionary. */
public class y extends PdfObject {

    public y(final String ref) {
        super(ref);
    }

    public y(final int ref, final int generation) {
        super(ref, generation);
    }

    @Override
    public int getObjectType() {
        return 1485011327; // Outlines
    }
}
