package org.jpedal.debug;

import java.util.HashSet;
import java.util.Set;

import javax.swing.DefaultListModel;

/**
 * Receives the operator trace of the content-stream decoder for the inspector's command list:
 * one line per operand or operator. Operator lines (level 0 or more) may carry a breakpoint, so
 * they also go into the selectable set.
 */
public final class TraceSink {

    private DefaultListModel model;
    private Set selectable;

    public void setModel(final DefaultListModel model) {
        this.model = model;
    }

    public void setSelectable(final HashSet selectable) {
        this.selectable = selectable;
    }

    /**
     * Operand lines (level below 0) are only listed. Either target may be unset, and an unset one
     * is skipped.
     */
    public void log(final String line, final int level) {
        if (model != null) {
            model.addElement(line);
        }
        if (level >= 0 && selectable != null) {
            selectable.add(line);
        }
    }

    /** Called when a page decode starts: the list is cleared for the new trace. */
    public void reset() {
        // Only the list is cleared; the selectable set keeps lines from earlier decodes.
        if (model != null) {
            model.clear();
        }
    }
}
