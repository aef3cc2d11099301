package org.jpedal.inspector;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Shows a hand cursor while the pointer is over a component, so it reads as a link. The sidePanel
 * argument is not used.
 */
final class CursorHoverListener extends MouseAdapter {

    CursorHoverListener(SidePanel sidePanel) {}

    // on hover change to link cursor
    @Override
    final public void mouseEntered(final MouseEvent me) {
        ((Component) me.getSource()).setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    }

    // on lost hover revert to default cursor
    @Override
    final public void mouseExited(final MouseEvent me) {
        ((Component) me.getSource()).setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }
}
