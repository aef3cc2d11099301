package org.jpedal.document.forms.factory;

/**
 * The form factory used when the caller sets none: fields are shown through their appearance
 * streams, so it makes no components of its own.
 */
public final class DefaultFormFactory implements FormFactory {
}
