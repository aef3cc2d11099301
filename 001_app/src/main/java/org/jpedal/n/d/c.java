/*
 * Tags a colour space dictionary with a fixed object type id; it declares no key fields of its
 * own.
 */
package org.jpedal.n.d;

import org.jpedal.pdf.objects.PdfObject;

/** A colour space dictionary. */
public class c extends PdfObject {

    public c(final String ref) {
        super(ref);
    }

    public c(final int ref, final int generation) {
        super(ref, generation);
    }

    @Override
    public int getObjectType() {
        return 2087749783; // ColorSpace
    }
}
