/*
 * Collects decoded text as a DecodeObserver, appending each line with a newline to one buffer and
 * each error message to another. The observer is always ready, never done and never asks to stop,
 * while the title, progress, limit, spacing, indent and page callbacks do nothing.
 */
package org.jpedal.codec;

import org.jpedal.store.DecodeObserver;

public final class TextCollector implements DecodeObserver {

    private final StringBuilder buffer =new StringBuilder();

    /**
     * Turns false on the first appendLine, even for an empty token, and never turns back.
     */
    private boolean empty=true;

    /**
     * No method returns this text; hasErrors only reports whether any was added.
     */
    private final StringBuilder errors=new StringBuilder();

    public final String getText(){
        return buffer.toString();
    }

    public final void setSpacing(final int spacing) {

    }

    public final void setIndent(final int indentX) {

    }

    @Override
    public final void appendLine(final String token) {
        empty = false;
        buffer.append(token).append('\n');
    }

    public final boolean isEmpty() {
        return empty;
    }

    public final boolean isSkipping() {
        return false;
    }

    @Override
    public final void addError(final String message) {
        errors.append(message).append('\n');
    }

    @Override
    public final boolean hasErrors() {
        return errors.length()>0;
    }

    @Override
    public final void setTitle(final String newPage) {
    }

    @Override
    public final String getTitle() {
        return "";
    }

    @Override
    public final boolean isReady() {
        return true;
    }

    @Override
    public final boolean isDone() {
        return false;
    }

    @Override
    public final void setProgress(final int currentFont) {
    }

    @Override
    public final void setLimit(final int i) {
    }

    /** the text of a page is collected whole: never stops the stream */
    @Override
    public final boolean isStopRequested() {
        return false;
    }

    @Override
    public final void decodeStarted(final int page) {
    }

    @Override
    public final void decodeFinished(final int page) {
    }
}
