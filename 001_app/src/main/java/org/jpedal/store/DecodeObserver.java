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
}
