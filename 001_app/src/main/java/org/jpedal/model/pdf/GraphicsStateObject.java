/*
 * Holds an /ExtGState dictionary; its fields follow the PdfTypes kinds of their keys, float (kind
 * 7) for LW, CA and ca, and dictionary (kind 1) for SMask.
 */
package org.jpedal.model.pdf;

import org.jpedal.pdf.objects.PdfObject;

/** An extended graphics state dictionary. */
public class GraphicsStateObject extends PdfObject {

    Float LW;
    Float CA;
    Float ca;
    PdfObject SMask;

    public GraphicsStateObject(final String ref) {
        super(ref);
    }

    public GraphicsStateObject(final int ref, final int generation) {
        super(ref, generation);
    }

    @Override
    public int getObjectType() {
        return -1938465939; // ExtGState
    }
}
