/*
 * After its dialog has closed, sets the inspector's xrefTablesWindow field to null, so that
 * reference to the closed window is dropped.
 */
package org.jpedal.inspector;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class DialogCloseHandler extends WindowAdapter {
   private Inspector inspector;

   DialogCloseHandler(Inspector inspector) {
      this.inspector = inspector;
   }

   @Override
   public final void windowClosed(WindowEvent e) {
      super.windowClosed(e);
      this.inspector.xrefTablesWindow = null;
   }
}
