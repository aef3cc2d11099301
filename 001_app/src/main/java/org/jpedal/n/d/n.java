/*
 * Tags a group attributes dictionary with a fixed object type id; it declares no key fields of its
 * own.
 */
package org.jpedal.n.d;

import org.jpedal.pdf.objects.PdfObject;

/** A group attributes dictionary. */
public class n extends PdfObject {

    public n(final String ref) {
        super(ref);
    }

    public n(final int ref, final int generation) {
        super(ref, generation);
    }

    @Override
    public int getObjectType() {
        return 1111442775; // Group
    }
}
