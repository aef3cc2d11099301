/*
 * Gives an XObject its object type and fields for its common keys; PdfObject's getters fill a
 * field once its key is read with a value of a matching type, so an unread key leaves the field
 * null.
 */
package org.jpedal.pdf.objects;

/** An external object (image or form XObject). */
public class PdfNamedObject extends PdfObject {

    Integer Type;
    Integer Subtype;
    Integer Width;
    Integer Height;
    Integer BitsPerComponent;
    Integer Length;
    float[] BBox;
    float[] Matrix;
    float[] Decode;
    PdfObject Resources;
    PdfObject SMask;
    PdfObject Group;

    public PdfNamedObject(final String ref) {
        super(ref);
    }

    public PdfNamedObject(final int ref, final int generation) {
        super(ref, generation);
    }

    @Override
    public int getObjectType() {
        return 979194486; // XObject
    }
}
