package org.jpedal.cache;

/**
 * A per-page cache (the form cache) that is emptied before the next page is built.
 */
public interface PageFlushable {

    /** drops what was stored for the last page */
    void clear();

    /** releases what the stored objects still hold */
    void flush();
}
