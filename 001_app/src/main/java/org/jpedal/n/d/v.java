/*
 * Tags a navigator dictionary with a fixed object type id; it declares no key fields of its own.
 */
package org.jpedal.n.d;

import org.jpedal.pdf.objects.PdfObject;

/** A navigator dictionary. */
public class v extends PdfObject {

    public v(final String ref) {
        super(ref);
    }

    public v(final int ref, final int generation) {
        super(ref, generation);
    }

    @Override
    public int getObjectType() {
        return 1653242007; // Navigator
    }
}
