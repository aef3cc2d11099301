/*
 * Tags a metadata stream with a fixed object type id; it declares no key fields of its own.
 */
package org.jpedal.n.d;

import org.jpedal.pdf.objects.PdfObject;

/** A metadata stream. */
public class t extends PdfObject {

    public t(final String ref) {
        super(ref);
    }

    public t(final int ref, final int generation) {
        super(ref, generation);
    }

    @Override
    public int getObjectType() {
        return 1365674082; // Metadata
    }
}
