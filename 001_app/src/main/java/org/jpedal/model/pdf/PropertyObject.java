/*
 * Tags a marked-content or structure dictionary with a fixed object type id; it declares no key
 * fields of its own.
 */
package org.jpedal.model.pdf;

import org.jpedal.pdf.objects.PdfObject;

/** A marked-content or structure dictionary. */
public class PropertyObject extends PdfObject {

    public PropertyObject(final String ref) {
        super(ref);
    }

    public PropertyObject(final int ref, final int generation) {
        super(ref, generation);
    }

    @Override
    public int getObjectType() {
        return 487790868; // MCID
    }
}
