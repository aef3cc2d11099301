package org.jpedal.model.pdf;

import org.jpedal.pdf.objects.PdfObject;

/** A name dictionary or name tree node. */
public class PdfDictObject extends PdfObject {

    public PdfDictObject(final String ref) {
        super(ref);
    }

    public PdfDictObject(final int ref, final int generation) {
        super(ref, generation);
    }

    @Override
    public int getObjectType() {
        // keyId("Names"): "ames" gives 826094915, plus 30 for "N".
        return 826094945; // Names
    }
}
