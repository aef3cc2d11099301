/*
 * Checks that, with a TraceSink set as ContentParser.debugLog, parsing a content stream logs
 * operands and numbered operators into a list model. It also checks that each operator line is
 * marked as selectable for breakpoints.
 */
package org.jpedal.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.DefaultListModel;

import org.jpedal.codec.TextCollector;
import org.jpedal.debug.TraceSink;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ContentParserTraceTest {

    /**
     * debugLog is static, so it is cleared after each test to keep the sink out of other tests.
     */
    @AfterEach
    void detach() {
        ContentParser.debugLog = null;
    }

    @Test
    void traceHoldsTheOperandAndOperatorLinesAndOperatorsTakeBreakpoints() {
        final TraceSink sink = new TraceSink();
        final DefaultListModel<String> model = new DefaultListModel<>();
        final HashSet<String> selectable = new HashSet<>();
        sink.setModel(model);
        sink.setSelectable(selectable);
        ContentParser.debugLog = sink;

        final byte[] data = "1 0 0 1 10 20 cm 0 0 m 10 10 l S".getBytes(StandardCharsets.ISO_8859_1);
        final ContentParser parser = new ContentParser(data, new TextCollector());
        int pos = 0, operators = 0;
        while (pos < data.length) {
            // nextToken returns a negative position after an operator; its absolute value is where
            // parsing carries on, and reset clears the operands before the next operator.
            pos = parser.nextToken(pos, operators);
            if (pos < 0) {
                pos = -pos;
                operators++;
                parser.reset();
            }
        }

        final List<String> lines = java.util.Collections.list(model.elements());
        // The first line is the first operand, 1, logged before its cm.
        assertEquals("1", lines.get(0), "operand line");
        assertTrue(lines.contains("0: cm") && lines.contains("3: S"));
        // Only operator lines become selectable, numbered from 0 in stream order.
        assertEquals(Set.of("0: cm", "1: m", "2: l", "3: S"), selectable);

        // reset on the sink also empties the model it writes to.
        sink.reset();
        assertTrue(model.isEmpty());
    }
}
