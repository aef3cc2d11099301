/*
 * Tags a viewer preferences dictionary with a fixed object type id, the same for every instance;
 * no key fields.
 */
package org.jpedal.n.d;

import org.jpedal.pdf.objects.PdfObject;

/** A viewer preferences dictionary. */
public class al extends PdfObject {

    public al(final String ref) {
        super(ref);
    }

    public al(final int ref, final int generation) {
        super(ref, generation);
    }

    @Override
    public int getObjectType() {
        return -272760568; // ViewerPreferences
    }
}
