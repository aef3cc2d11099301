/*
 * Search bar for a JList whose model holds strings. Next, Prev and Enter in the text field look
 * for the first entry containing the query, ignoring case and surrounding whitespace, and wrap
 * past either end. Each search starts one step away from the last match in currentIndex, so
 * repeated presses walk through every match in turn. A hit goes to selectMatch, which updates the
 * HighlightCellRenderer and the list selection and scrolls to the row. An empty query does
 * nothing, and an empty model or no hit opens a "No matches" message.
 */
package org.jpedal.inspector;

import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.ListModel;

final class FindBar extends JPanel {
   private final JTextField searchField = new JTextField(15);
   private final JList list;
   private final HighlightCellRenderer listener;
   /**
    * Index of the last match, or -1 before any, so the first Next starts at row 0.
    */
   private int currentIndex = -1;

   FindBar(JList list, HighlightCellRenderer listener) {
      this.list = list;
      this.listener = listener;
      // Alignment 0 is FlowLayout.LEFT, with 5 px horizontal and 2 px vertical gaps.
      this.setLayout(new FlowLayout(0, 5, 2));
      this.add(new JLabel("Find:"));
      this.add(this.searchField);
      JButton prevButton = new JButton("Prev");
      this.add(prevButton);
      JButton nextButton = new JButton("Next");
      this.add(nextButton);
      nextButton.addActionListener(event -> {
         this.findNext();
      });
      prevButton.addActionListener(event -> {
         FindBar frame = FindBar.this;
         String query;
         if (!(query = frame.searchField.getText().toLowerCase()).isEmpty()) {
            ListModel model = frame.list.getModel();
            if (model.getSize() == 0) {
               JOptionPane.showMessageDialog(frame.list, "No matches for: " + query);
               return;
            }
            // Adding the size before the modulo keeps the start non-negative: with 5 rows and
            // currentIndex 0 it gives 4, so Prev wraps to the last row.
            int startIndex = (frame.currentIndex - 1 + model.getSize()) % model.getSize();

            for(int i = 0; i < model.getSize(); ++i) {
               int index = (startIndex - i + model.getSize()) % model.getSize();
               // Model elements are cast to String, and null entries never match.
               String val = (String)model.getElementAt(index);
               if (val != null && val.trim().toLowerCase().contains(query)) {
                  frame.selectMatch(index);
                  return;
               }
            }

            JOptionPane.showMessageDialog(frame.list, "No matches for: " + query);
         }

      });
      this.searchField.addActionListener(event -> {
         this.findNext();
      });
   }

   private void findNext() {
      String query;
      if (!(query = this.searchField.getText().toLowerCase()).isEmpty()) {
         ListModel model = this.list.getModel();
         if (model.getSize() == 0) {
            JOptionPane.showMessageDialog(this.list, "No matches for: " + query);
            return;
         }
         // With 5 rows and currentIndex 4 this gives 0, so Next wraps to the top.
         int startIndex = (this.currentIndex + 1) % model.getSize();

         for(int i = 0; i < model.getSize(); ++i) {
            int index = (startIndex + i) % model.getSize();
            String val = (String)model.getElementAt(index);
            if (val != null && val.trim().toLowerCase().contains(query)) {
               this.selectMatch(index);
               return;
            }
         }

         JOptionPane.showMessageDialog(this.list, "No matches for: " + query);
      }
   }

   private void selectMatch(int index) {
      this.listener.setSelectedRow(index);
      this.list.setSelectedIndex(index);
      this.list.setSelectedIndex(index);
      this.list.ensureIndexIsVisible(index);
      this.currentIndex = index;
   }
}
