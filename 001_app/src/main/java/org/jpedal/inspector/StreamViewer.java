/*
 * Opens a non-modal, fixed-size dialog that shows "Loading..." while a StreamTextWorker fetches
 * the named stream's text in the background. The worker fills the same text pane later, or
 * disposes the dialog if the stream cannot be read.
 */
package org.jpedal.inspector;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;

import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.ScrollPaneConstants;

import org.jpedal.codec.FontSource;

final class StreamViewer {
    static void showStreamViewer(final FontSource reader, final Component parent, final String stream) {
        // collect items
        final JDialog dia = new JDialog((Frame) null, "Stream Viewer - " + stream, false);
        final JTextPane text = new NoWrapTextPane();
        // Together with NoWrapTextPane, a very large size keeps long lines unwrapped, so the
        // scroll pane can show them horizontally.
        text.setSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
        final JScrollPane scroll = new JScrollPane(text, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scroll.setPreferredSize(new Dimension(800, 600));
        text.setText("Loading...");

        // display window
        dia.add(scroll);
        dia.setLocationRelativeTo(parent);
        dia.setResizable(false);
        dia.pack();
        dia.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        // find stream
        new StreamTextWorker(reader, stream, dia, parent, text).execute();

        // The dialog is non-modal, so this returns at once while the already started worker loads
        // the text.
        dia.setVisible(true);
    }
}
