/*
 * Tags a crypt filter dictionary with a fixed object type id; it declares no key fields of its
 * own.
 */
package org.jpedal.n.d;

import org.jpedal.pdf.objects.PdfObject;

/** A crypt filter dictionary. */
public class f extends PdfObject {

    public f(final String ref) {
        super(ref);
    }

    public f(final int ref, final int generation) {
        super(ref, generation);
    }

    @Override
    public int getObjectType() {
        return 4886; // CF
    }
}
