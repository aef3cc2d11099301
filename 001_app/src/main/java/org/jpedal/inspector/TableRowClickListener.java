/*
 * Runs the supplied action on every mouse click, whatever the button or click count; the owner
 * argument is not stored.
 */
package org.jpedal.inspector;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class TableRowClickListener extends MouseAdapter {

    private Runnable action;

    TableRowClickListener(final XRefTableViewer owner, final Runnable action) {
        this.action = action;
    }

    @Override
    public final void mouseClicked(final MouseEvent e) {
        action.run();
    }
}
