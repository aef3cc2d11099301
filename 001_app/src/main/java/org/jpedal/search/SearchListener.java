package org.jpedal.search;

import org.jpedal.store.DecodeObserver;

/**
 * The inspector's command stepper as the decoder's observer (id 31): the decoder's calls reach it under
 * its own names.
 */
public interface SearchListener extends DecodeObserver {

    String getSearchText();

    void setSearchText(String searchText);

    boolean isActive();

    /** once per operator; true stops the stream there */
    boolean advance();

    /** after a page has been decoded */
    void startSearch(int type);

    /** before a page is decoded */
    void prepareSearch(int type);

    /**
     * These defaults map each observer call onto this interface's own names, so an implementer
     * writes only those.
     */
    @Override
    default String getTitle() {
        return getSearchText();
    }

    @Override
    default void setTitle(final String newPage) {
        setSearchText(newPage);
    }

    @Override
    default boolean isReady() {
        return isActive();
    }

    /**
     * Every stop check steps once, so the decoder must call it exactly once per operator.
     */
    @Override
    default boolean isStopRequested() {
        return advance();
    }

    /**
     * The page number is passed on as the type argument.
     */
    @Override
    default void decodeStarted(final int page) {
        prepareSearch(page);
    }

    @Override
    default void decodeFinished(final int page) {
        startSearch(page);
    }
}
