package org.jpedal.utils;

/**
 * Told when a page has been decoded (registered with the object store under key 40).
 */
public interface PageDecodeListener {

    /**
     * pageNumber is the number of the page whose decoding has just finished.
     */
    void pageDecoded(int pageNumber);
}
