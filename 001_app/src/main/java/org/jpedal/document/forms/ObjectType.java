package org.jpedal.document.forms;

/** What FormHandler.getObjectsOfType looks for. */
public enum ObjectType {
    /** the files embedded in the document */
    EMBEDDED_FILES,
    /** form fields, by name or reference */
    FORM_FIELDS
}
