/*
 * Tags an /Extends dictionary with a fixed object type id; it declares no key fields of its own.
 */
package org.jpedal.n.d;

import org.jpedal.pdf.objects.PdfObject;

/** An /Extends dictionary. */
public class d extends PdfObject {

    public d(final String ref) {
        super(ref);
    }

    public d(final int ref, final int generation) {
        super(ref, generation);
    }

    @Override
    public int getObjectType() {
        return 894663815;
    }
}
