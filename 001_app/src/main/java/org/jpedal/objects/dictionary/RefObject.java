package org.jpedal.objects.dictionary;

import org.jpedal.pdf.objects.PdfObject;

/** A font, font descriptor, font file or other font resource. */
public class RefObject extends PdfObject {

    Integer Type;
    Integer Subtype;
    String BaseFont;
    Integer FirstChar;
    Integer LastChar;
    float[] Widths;
    PdfObject FontDescriptor;
    PdfObject ToUnicode;
    float[] FontBBox;
    Integer Flags;
    PdfObject FontFile;
    PdfObject FontFile2;
    PdfObject FontFile3;
    PdfObject CharProcs;
    double[] FontMatrix;

    public RefObject(final String ref) {
        super(ref);
    }

    public RefObject(final int ref, final int generation) {
        super(ref, generation);
    }

    @Override
    public int getObjectType() {
        return 373243460; // Font
    }
}
