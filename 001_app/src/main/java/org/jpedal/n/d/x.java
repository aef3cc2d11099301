/*
 * Tags an optional content dictionary with a fixed object type id; it declares no key fields of
 * its own.
 */
package org.jpedal.n.d;

import org.jpedal.pdf.objects.PdfObject;

/** An optional content dictionary. */
public class x extends PdfObject {

    public x(final String ref) {
        super(ref);
    }

    public x(final int ref, final int generation) {
        super(ref, generation);
    }

    @Override
    public int getObjectType() {
        return 7955; // OC
    }
}
