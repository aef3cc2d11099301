package org.jpedal.codec;

import org.jpedal.store.DecodeObserver;

public final class TextCollector implements DecodeObserver {

    private final StringBuilder buffer =new StringBuilder();

    private boolean empty=true;

    private final StringBuilder errors=new StringBuilder();

    @Override
    public final String getText(){
        return buffer.toString();
    }

    @Override
    public final void setSpacing(final int spacing) {

    }

    @Override
    public final void setIndent(final int indentX) {

    }

    @Override
    public final void appendLine(final String token) {
        empty = false;
        buffer.append(token).append('\n');
    }

    @Override
    public final boolean isEmpty() {
        return empty;
    }

    @Override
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

}
