/*
 * On each resize of its component, hands the consumer the first element of the shared int array as
 * it is at that moment, so later writes to the array take effect.
 */
package org.jpedal.inspector;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.function.Consumer;

final class ResizeHandler extends ComponentAdapter {
   private Consumer consumer;
   private int[] values;

   ResizeHandler(Inspector inspector, Consumer consumer, int[] values) {
      this.consumer = consumer;
      this.values = values;
   }

   @Override
   public final void componentResized(ComponentEvent e) {
      super.componentResized(e);
      this.consumer.accept(this.values[0]);
   }
}
