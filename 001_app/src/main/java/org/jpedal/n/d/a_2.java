/*
 * Holds the document catalog; field types follow the PdfTypes kinds of their keys: Type as an
 * Integer key id (kind 3), PageMode and PageLayout as names (kind 30), and the rest as
 * dictionaries (kind 1).
 */
package org.jpedal.n.d;

import org.jpedal.pdf.objects.PdfObject;

/** The document catalog. */
public class a_2 extends PdfObject {

    Integer Type;
    PdfObject Pages;
    PdfObject Outlines;
    PdfObject Names;
    PdfObject AcroForm;
    PdfObject Metadata;
    PdfObject StructTreeRoot;
    PdfObject OCProperties;
    String PageMode;
    String PageLayout;

    public a_2(final String ref) {
        super(ref);
    }

    public a_2(final int ref, final int generation) {
        super(ref, generation);
    }

    @Override
    public int getObjectType() {
        return 827289723; // Catalog
    }
}
