package org.jpedal.store;

/**
 * Told of a page decode: ObjectStore.configure passes it to the decoder as parameter 31. It hears when a
 * page starts and ends, may stop the content stream after any operator, collects the decoder's errors and
 * the text lines of the default text collector. Every member has a body that does nothing, so each
 * observer overrides only what it uses.
 */
public interface DecodeObserver {

    default void setTitle(final String newPage) {
    }

    default String getTitle() {
        return "";
    }

    default boolean isReady() {
        return true;
    }

    /** Asked once per content-stream operator; true stops the page's stream there. */
    default boolean isStopRequested() {
        return false;
    }

    /** Before a page's content stream is decoded. */
    default void decodeStarted(final int page) {
    }

    /** After the page has been decoded. */
    default void decodeFinished(final int page) {
    }

    /** A problem met while decoding; decoding goes on. */
    default void addError(final String message) {
    }

    default boolean hasErrors() {
        return false;
    }

    default String getText() {
        return "";
    }

    default void setSpacing(final int spacing) {
    }

    default void setIndent(final int indentX) {
    }

    default void appendLine(final String token) {
    }

    default boolean isEmpty() {
        return true;
    }

    default boolean isSkipping() {
        return false;
    }
}
