/*
 * Tags a collection dictionary with a fixed object type id shared by every instance; it declares
 * no key fields.
 */
package org.jpedal.n.d;

import org.jpedal.pdf.objects.PdfObject;

/** A collection (portfolio) dictionary. */
public class b extends PdfObject {

    public b(final String ref) {
        super(ref);
    }

    public b(final int ref, final int generation) {
        super(ref, generation);
    }

    @Override
    public int getObjectType() {
        return -2139781200; // Collection
    }
}
