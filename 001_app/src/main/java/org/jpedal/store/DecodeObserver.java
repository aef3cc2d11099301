package org.jpedal.store;

/**
 * Progress callback that ObjectStore.configure passes to the decoder as parameter 31.
 */
public interface DecodeObserver {

    void setTitle(String newPage);

    String getTitle();

    boolean isReady();

    /** Asked once per content-stream operator; true stops the page's stream there. */
    boolean isStopRequested();

    /** Before a page's content stream is decoded. */
    void decodeStarted(int page);

    /** After the page has been decoded. */
    void decodeFinished(int page);
}
