package org.jpedal.n.d;

import org.jpedal.pdf.objects.PdfObject;

/** An appearance characteristics (/MK) dictionary. */
public class r extends PdfObject {

    public r(final String ref) {
        super(ref);
    }

    public r(final int ref, final int generation) {
        super(ref, generation);
    }

    @Override
    public int getObjectType() {
        return 7451; // MK
    }
}
