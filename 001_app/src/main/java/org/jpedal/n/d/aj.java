/*
 * Tags a dictionary with a fixed object type id, equal to the key its javadoc names; it declares
 * no key fields.
 */
package org.jpedal.n.d;

import org.jpedal.pdf.objects.PdfObject;

/** A dictionary found under the key 1061502534. */
public class aj extends PdfObject {

    public aj(final String ref) {
        super(ref);
    }

    public aj(final int ref, final int generation) {
        super(ref, generation);
    }

    @Override
    public int getObjectType() {
        return 1061502534;
    }
}
