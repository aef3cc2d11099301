package org.jpedal.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Objects decoded once and kept for the rest of a page (images drawn several times), by key.
 */
public final class ObjectCache {

    private final Map<String, Object> objects = new HashMap<>();

    /**
     * Null both when the key was never put and when null was stored under it.
     */
    public Object get(final String key) {
        return objects.get(key);
    }

    public void put(final String key, final Object value) {
        objects.put(key, value);
    }

    public void clear() {
        objects.clear();
    }
}
