/*
 * Marks a dictionary or stream as a shading; only getObjectType is overridden, and both
 * constructors defer to PdfObject.
 */
package org.jpedal.pdf.objects;

/** A shading dictionary or stream. */
public class ObjectReference extends PdfObject {

    public ObjectReference(final String ref) {
        super(ref);
    }

    public ObjectReference(final int ref, final int generation) {
        super(ref, generation);
    }

    @Override
    public int getObjectType() {
        return 878474856; // Shading
    }
}
