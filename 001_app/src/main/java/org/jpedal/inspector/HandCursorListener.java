/*
 * Shows the hand cursor (12) over whichever component it is attached to, and puts back the default
 * cursor (0) when the pointer leaves.
 */
package org.jpedal.inspector;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class HandCursorListener extends MouseAdapter {
   @Override
   public final void mouseEntered(MouseEvent e) {
      ((Component)e.getSource()).setCursor(Cursor.getPredefinedCursor(12));
   }

   @Override
   public final void mouseExited(MouseEvent e) {
      ((Component)e.getSource()).setCursor(Cursor.getPredefinedCursor(0));
   }
}
