package org.jpedal.document.forms.writer;

import org.jpedal.pdf.objects.PdfObject;

/**
 * Receives the actions of a page (key 4369 /AA, key 17 /A) when its forms are built.
 */
public interface FormWriter {

    /**
     * Both calls take the page dictionary and the key of the entry to handle.
     */
    void prepareFields(PdfObject page, int key);

    void writeFields(PdfObject page, int key);
}
