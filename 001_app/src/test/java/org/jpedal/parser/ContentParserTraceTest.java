package org.jpedal.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.DefaultListModel;

import org.jpedal.debug.TraceSink;
import org.jpedal.store.DecodeObserver;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ContentParserTraceTest {

    /** stops the stream once it has let the given number of operators through */
    private static final class StopAfter implements DecodeObserver {
        private final int limit;
        private int seen;

        StopAfter(final int limit) {
            this.limit = limit;
        }

        @Override
        public boolean isStopRequested() {
            return ++seen > limit;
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
        public void decodeStarted(final int page) {
        }

        @Override
        public void decodeFinished(final int page) {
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

    @AfterEach
    void detach() {
        ContentParser.debugLog = null;
    }

    @Test
    void observerStopsTheStreamAfterNOperatorsAndTraceHoldsTheLines() {
        final TraceSink sink = new TraceSink();
        final DefaultListModel<String> model = new DefaultListModel<>();
        final HashSet<String> selectable = new HashSet<>();
        sink.setModel(model);
        sink.setSelectable(selectable);
        ContentParser.debugLog = sink;

        final byte[] data = "1 0 0 1 10 20 cm 0 0 m 10 10 l S".getBytes(StandardCharsets.ISO_8859_1);
        final ContentParser parser = new ContentParser(data, new StopAfter(2));
        int pos = 0, operators = 0;
        while (pos < data.length) {
            pos = parser.nextToken(pos, operators);
            if (pos < 0) {
                pos = -pos;
                operators++;
                parser.reset();
            }
        }

        assertEquals(2, operators, "cm and m ran, l was stopped");
        final List<String> lines = java.util.Collections.list(model.elements());
        assertEquals("1", lines.get(0), "operand line");
        assertTrue(lines.contains("0: cm") && lines.contains("1: m") && lines.contains("2: l"));
        assertEquals(Set.of("0: cm", "1: m", "2: l"), selectable, "operator lines take breakpoints");

        sink.reset();
        assertTrue(model.isEmpty());
    }
}
