/*
 * Holds a page-tree node through PdfObject; each field takes its key's value when a PdfObject
 * getter reads that key and the value fits the field's type, such as MediaBox via getFloatArray.
 */
package org.jpedal.pdf.objects;

/** A page, or a node of the page tree. */
public class PageObject extends PdfObject {

    Integer Type;
    PdfObject Parent;
    byte[][] Kids;
    Integer Count;
    PdfObject Resources;
    float[] MediaBox;
    float[] CropBox;
    Integer Rotate;
    byte[][] Contents;
    byte[][] Annots;

    public PageObject(final String ref) {
        super(ref);
    }

    public PageObject(final int ref, final int generation) {
        super(ref, generation);
    }

    @Override
    public int getObjectType() {
        return 540096309; // Page
    }
}
