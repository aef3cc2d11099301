/*
 * Horizontal slider from 0 to 100, starting at 50, that shows its value in a small always-on-top
 * window above the thumb while the user drags, and hides it when dragging ends.
 */
package org.jpedal.inspector;

import java.awt.Color;
import java.awt.Point;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.JWindow;

final class ValueTooltipSlider extends JSlider {
   private final JWindow tip = new JWindow();
   private final JLabel tipLabel = new JLabel("", 0);

   ValueTooltipSlider() {
      super(0, 0, 100, 50);
      this.tipLabel.setOpaque(true);
      this.tipLabel.setBackground(new Color(255, 255, 200));
      this.tipLabel.setBorder(BorderFactory.createLineBorder(Color.GRAY));
      this.tip.getContentPane().add(this.tipLabel);
      this.tip.setAlwaysOnTop(true);
      this.addChangeListener(event -> {
         // The value is adjusting only during a drag, so the tip follows the thumb and disappears
         // on release.
         if (this.getModel().getValueIsAdjusting()) {
            ValueTooltipSlider slider = this;
            Point sliderLoc = slider.getLocationOnScreen();
            int value = slider.getValue();
            // 15 px is taken off the width for the thumb. Value 50 of 0 to 100 on a 215 px slider
            // gives 0.5 × 200 = 100 px from the left edge, and the tip sits 30 px above the
            // slider's top.
            int trackLength = slider.getWidth() - 15;
            double percent = (double)(value - slider.getMinimum()) / (double)(slider.getMaximum() - slider.getMinimum());
            int offsetX = (int)(percent * (double)trackLength);
            int thumbX = sliderLoc.x + offsetX;
            int thumbY = sliderLoc.y - 30;
            slider.tipLabel.setText(String.valueOf(value));
            slider.tip.pack();
            slider.tip.setLocation(thumbX, thumbY);
            slider.tip.setVisible(true);
         } else {
            this.tip.setVisible(false);
         }

      });
   }
}
