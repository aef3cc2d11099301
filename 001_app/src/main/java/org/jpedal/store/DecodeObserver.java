package org.jpedal.store;

/**
 * Progress callback that ObjectStore.configure passes to the decoder as parameter 31.
 */
public interface DecodeObserver {

    void setTitle(String newPage);

    String getTitle();

    boolean isReady();

    boolean isDone();

    void setProgress(int currentFont);

    void setLimit(int i);

    /** Asked once per content-stream operator; true stops the page's stream there. */
    boolean isStopRequested();

    /** Before a page's content stream is decoded. */
    void decodeStarted(int page);

    /** After the page has been decoded. */
    void decodeFinished(int page);

    /** A problem met while decoding; decoding goes on. */
    void addError(String message);

    boolean hasErrors();

    /** A line of the page's text. */
    void appendLine(String token);
}
