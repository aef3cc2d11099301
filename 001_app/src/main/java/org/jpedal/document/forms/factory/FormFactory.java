package org.jpedal.document.forms.factory;

/**
 * Makes the components that show form fields; the object store keeps one (id 5).
 */
public interface FormFactory {
}
