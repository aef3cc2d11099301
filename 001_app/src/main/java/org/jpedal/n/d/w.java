/*
 * Tags a structure parent tree with a fixed object type id; it declares no key fields of its own.
 */
package org.jpedal.n.d;

import org.jpedal.pdf.objects.PdfObject;

/** A structure parent tree. */
public class w extends PdfObject {

    public w(final String ref) {
        super(ref);
    }

    public w(final int ref, final int generation) {
        super(ref, generation);
    }

    @Override
    public int getObjectType() {
        return 1719112618; // ParentTree
    }
}
