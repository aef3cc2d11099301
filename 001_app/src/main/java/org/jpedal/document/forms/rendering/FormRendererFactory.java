package org.jpedal.document.forms.rendering;

import org.jpedal.document.forms.FormCache;

/** Makes the form renderer and the field cache of a document. */
public final class FormRendererFactory {

    private FormRendererFactory() {
    }

    /**
     * Each call makes a new object, so documents share no renderer or cache.
     */
    public static FormRenderer createRenderer() {
        return new FormRenderer();
    }

    public static FormCache createCache() {
        return new FormCache();
    }
}
