package org.jpedal.font.cache;

import org.jpedal.font.glyph.FontCacheEntry;

/**
 * Glyph cache of a CIDFontType0 (OpenType or CFF) font: Java glyphs of its substitute are looked up at
 * their unscaled size.
 */
public final class OpenTypeCacheEntry extends FontCacheEntry {

    /**
     * Every entry of this kind sets lookupUnscaled, whether caching is enabled or not.
     */
    public OpenTypeCacheEntry(final boolean cacheEnabled) {
        super(cacheEnabled);
        lookupUnscaled = true;
    }
}
