package org.jpedal.n.d;

import org.jpedal.pdf.objects.PdfObject;

/** A mask, soft mask or transfer function dictionary. */
public class s extends PdfObject {

    public s(final String ref) {
        super(ref);
    }

    public s(final int ref, final int generation) {
        super(ref, generation);
    }

    @Override
    public int getObjectType() {
        // keyId("Mask"): ((29*256 + 49)*256 + 67)*256 + 59.
        return 489767739; // Mask
    }
}
