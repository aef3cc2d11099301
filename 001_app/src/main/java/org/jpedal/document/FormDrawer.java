package org.jpedal.document;

import org.jpedal.document.objects.FormField;

/**
 * Shows a field built for a page in a display of its own.
 */
public interface FormDrawer {

    /**
     * Implementations get the field with a type, a size and a separator character.
     */
    void decorate(FormField field, int type, int size, char separator);
}
