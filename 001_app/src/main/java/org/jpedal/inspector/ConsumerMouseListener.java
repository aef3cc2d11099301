/*
 * Forwards each mouse press and release to the consumer given at construction, so one handler sees
 * both halves of a click. Other mouse events do nothing.
 */
package org.jpedal.inspector;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.function.Consumer;

/**
 * handles mouse pressed/released events.
 */
final class ConsumerMouseListener extends MouseAdapter {

    private Consumer handler;

    ConsumerMouseListener(SidePanel sidePanel, Consumer handler) {
        this.handler = handler;
    }

    @Override
    public final void mousePressed(MouseEvent e) {
        handler.accept(e);
    }

    @Override
    public final void mouseReleased(MouseEvent e) {
        handler.accept(e);
    }

}
