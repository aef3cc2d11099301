/*
 * Read-only text field drawn as a blue underlined link that opens its URI in the desktop's default
 * browser on a mouse click or when Enter is pressed in it. The field is its own mouse and action
 * listener, and only mouseClicked and actionPerformed do anything. An exception from Desktop is
 * rethrown as a RuntimeException.
 */
package org.jpedal.inspector;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.net.URI;

import javax.swing.BorderFactory;
import javax.swing.JTextField;

final class LinkField extends JTextField implements ActionListener, MouseListener {
   private final URI link;

   LinkField(URI link) {
      // The URI's string form becomes the displayed text.
      this(link.toString(), link);
   }

   LinkField(String representation, URI link) {
      super(representation);
      this.link = link;
      this.addMouseListener(this);
      this.addActionListener(this);
      this.setEditable(false);
      this.setOpaque(false);
      Color color = new Color(0, 0, 255);
      this.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, color));
      this.setForeground(color);
      // Alpha 0 makes the background fully transparent, matching setOpaque(false).
      this.setBackground(new Color(1, 1, 1, 0));
      this.setCursor(new Cursor(12));
   }

   private void open() {
      try {
         Desktop.getDesktop().browse(this.link);
      } catch (Exception e) {
         throw new RuntimeException(e);
      }
   }

   @Override
   public final void actionPerformed(ActionEvent e) {
      this.open();
   }

   @Override
   public final void mouseClicked(MouseEvent e) {
      this.open();
   }

   @Override
   public final void mouseEntered(MouseEvent e) {
   }

   @Override
   public final void mouseExited(MouseEvent e) {
   }

   @Override
   public final void mouseReleased(MouseEvent e) {
   }

   @Override
   public final void mousePressed(MouseEvent e) {
   }
}
