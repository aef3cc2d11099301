/*
 * Runs the supplied action on every mouse click, whatever the button or click count; the owner
 * argument is not stored.
 */
package org.jpedal.inspector;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class StreamRowClickListener extends MouseAdapter {

    private Runnable action;

    StreamRowClickListener(final XRefStreamViewer owner, final Runnable action) {
        this.action = action;
    }

    @Override
    public final void mouseClicked(MouseEvent e) {
        action.run();
    }
}
