/*
 * Draws each list entry as width-limited HTML so that long entries wrap. Text colours depend on
 * two sets of entry strings: entries in the highlighted set are blue, and entries in both sets are
 * white on red. The row index passed to setSelectedRow gets a thick blue border.
 */
package org.jpedal.inspector;

import java.awt.Color;
import java.awt.Component;
import java.util.HashSet;
import java.util.TreeSet;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Renders list entries, highlighting the marked ones
 */
final class HighlightCellRenderer extends DefaultListCellRenderer {

    /**
     * Matched against value.toString(), so entries are compared by their text.
     */
    private final HashSet highlighted;

    /**
     * Only consulted for entries already in highlighted; an entry only in this set is drawn like
     * an unmarked one.
     */
    private final TreeSet emphasized;

    private final int wrapWidth;

    /**
     * -1 matches no list index, so no row has the blue border until setSelectedRow is called.
     */
    private int selectedRow = -1;

    HighlightCellRenderer(final HashSet highlighted, final TreeSet emphasized, final int wrapWidth) {
        this.highlighted = highlighted;
        this.emphasized = emphasized;
        this.wrapWidth = 300;
    }

    final void setSelectedRow(int selectedRow) {
        this.selectedRow = selectedRow;
    }

    @Override
    final public Component getListCellRendererComponent(JList list, final Object value, int index, boolean isSelected, boolean cellHasFocus) {
        // The raw text is kept for the set lookups, while the escaped copy is what gets displayed.
        String text = value.toString();
        // must be called before the colours are set below
        super.getListCellRendererComponent(list, "<html><body style='width: " + wrapWidth + "px'>" + escapeHtml(text) + "</html>", index, isSelected, cellHasFocus);

        // reset values
        this.setBackground(Color.WHITE);
        // One renderer instance paints every cell, so colours left from the previous cell must be
        // reset here.
        this.setForeground(Color.BLACK);

        // highlight marked items
        if (highlighted.contains(text)) {
            if (emphasized.contains(text)) {
                this.setForeground(Color.WHITE);
                this.setBackground(Color.RED);
            } else {
                this.setForeground(Color.BLUE);
            }
        }

        // set blue border on selected row
        if (selectedRow == index) {
            this.setBorder(BorderFactory.createLineBorder(Color.BLUE, 4));
        } else {
            // A 4-pixel empty border keeps every row the same size as the 4-pixel blue border, so
            // selecting a row does not shift the layout.
            this.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        }

        return this;
    }

    /**
     * Escapes the five HTML-significant characters so entry text shows literally inside the HTML
     * wrapper; for example "a<b" becomes "a&lt;b".
     */
    private static String escapeHtml(final String text) {
        final StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            final char c = text.charAt(i);
            switch (c) {
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                case '\'':
                    sb.append("&#39;");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }
}
