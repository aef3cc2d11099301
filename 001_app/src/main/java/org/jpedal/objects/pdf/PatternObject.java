package org.jpedal.objects.pdf;

import org.jpedal.pdf.objects.PdfObject;

/** A pattern dictionary or stream. */
public class PatternObject extends PdfObject {

    Integer PatternType;
    float[] Matrix;
    float[] BBox;
    PdfObject Resources;
    PdfObject Shading;

    public PatternObject(final String ref) {
        super(ref);
    }

    public PatternObject(final int ref, final int generation) {
        super(ref, generation);
    }

    @Override
    public int getObjectType() {
        return 1146450818; // Pattern
    }
}
