package org.jpedal.model;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jpedal.document.config.Configuration;
import org.jpedal.document.forms.FormHandler;

/**
 * Named values of a document (its JavaScript by name) kept for the form handler.
 */
public final class ValueStore {

    /**
     * Keeps names in first-insertion order; setting a name again replaces its value without moving
     * it.
     */
    private final Map<String, String> values = new LinkedHashMap<>();

    /** the values are filled in as the document is read; the settings and handler add none */
    public ValueStore(final Configuration configuration, final FormHandler formHandler) {
    }

    public void setValue(final String name, final String value) {
        values.put(name, value);
    }

    /**
     * Null when the name was never set.
     */
    public String getValue(final String name) {
        return values.get(name);
    }
}
