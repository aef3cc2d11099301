package org.jpedal.store;

import java.util.ArrayList;
import java.util.List;

/**
 * Test fixture: an observer that stops the page's stream once the given number of operators has run,
 * and notes the page calls.
 */
public final class StopAfter implements DecodeObserver {
    public final List<String> calls = new ArrayList<>();
    private final int limit;
    private int count;

    public StopAfter(final int limit) {
        this.limit = limit;
    }

    @Override
    public boolean isStopRequested() {
        return ++count > limit;
    }

    @Override
    public void decodeStarted(final int page) {
        calls.add("started " + page);
        count = 0;
    }

    @Override
    public void decodeFinished(final int page) {
        calls.add("finished " + page);
    }

    @Override
    public void setTitle(final String newPage) {
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public boolean isDone() {
        return false;
    }

    @Override
    public void setProgress(final int currentFont) {
    }

    @Override
    public void setLimit(final int i) {
    }

    @Override
    public void addError(final String message) {
    }

    @Override
    public boolean hasErrors() {
        return false;
    }

    @Override
    public void appendLine(final String token) {
    }
}
