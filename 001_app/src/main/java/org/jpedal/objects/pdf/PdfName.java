package org.jpedal.objects.pdf;

import org.jpedal.pdf.objects.PdfObject;

/** A function dictionary or stream. */
public class PdfName extends PdfObject {

    Integer FunctionType;
    float[] Domain;
    float[] Range;

    public PdfName(final String ref) {
        super(ref);
    }

    public PdfName(final int ref, final int generation) {
        super(ref, generation);
    }

    @Override
    public int getObjectType() {
        return 1518239089; // Function
    }
}
