package org.jpedal.objects.data;

import org.jpedal.pdf.objects.PdfObject;

/**
 * A marked-content item with no properties, passed where a tag closes with no item of its own.
 */
public final class EmptyTagData extends PdfObject {

    public EmptyTagData(final String ref) {
        super(ref);
    }
}
