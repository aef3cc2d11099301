/*
 * Once its window has closed, sets the inspector's xrefStreamsWindow field to null, releasing the
 * inspector's hold on that window.
 */
package org.jpedal.inspector;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class ToolCloseHandler extends WindowAdapter {
   private Inspector inspector;

   ToolCloseHandler(Inspector inspector) {
      this.inspector = inspector;
   }

   @Override
   public final void windowClosed(WindowEvent e) {
      super.windowClosed(e);
      this.inspector.xrefStreamsWindow = null;
   }
}
