/*
 * Tags a /Win launch dictionary with a fixed object type id; it declares no key fields of its own.
 */
package org.jpedal.n.d;

import org.jpedal.pdf.objects.PdfObject;

/** A /Win launch dictionary. */
public class i extends PdfObject {

    public i(final String ref) {
        super(ref);
    }

    public i(final int ref, final int generation) {
        super(ref, generation);
    }

    @Override
    public int getObjectType() {
        return 2570558;
    }
}
