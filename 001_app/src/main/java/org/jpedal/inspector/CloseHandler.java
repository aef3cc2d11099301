/*
 * Window listener that asks the page viewer given at construction to close its file as soon as its
 * window starts closing.
 */
package org.jpedal.inspector;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import org.jpedal.PageViewer;

final class CloseHandler extends WindowAdapter {
   private PageViewer source;

   CloseHandler(Inspector inspector, PageViewer source) {
      this.source = source;
   }

   @Override
   public final void windowClosing(WindowEvent e) {
      super.windowClosing(e);
      this.source.closeFile();
   }
}
