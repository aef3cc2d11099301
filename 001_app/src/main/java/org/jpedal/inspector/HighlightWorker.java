/*
 * Serves one highlight request and is used once. doInBackground passes the bytes and the two flags
 * to the owner's tokenize, handing itself along. done then draws the result into the pane on the
 * event dispatch thread.
 */
package org.jpedal.inspector;

import javax.swing.JTextPane;
import javax.swing.SwingWorker;

import org.jpedal.utils.ErrorLog;

/**
 * Tokenizes an object's bytes off the event thread, then draws the styled text into the pane
 * unless a newer request cancelled it.
 */
final class HighlightWorker extends SwingWorker<StyledText, Void> {

    private final PdfSyntaxHighlighter owner;
    private final byte[] content;
    private final boolean raw;
    private final boolean decodeStrings;
    private final JTextPane textPane;

    HighlightWorker(final PdfSyntaxHighlighter owner, final byte[] content, final boolean raw, final boolean decodeStrings, final JTextPane textPane) {
        this.owner = owner;
        this.content = content;
        this.raw = raw;
        this.decodeStrings = decodeStrings;
        this.textPane = textPane;
    }

    @Override
    protected StyledText doInBackground() {
        // Runs on a worker thread, so the text pane is not touched here; only done draws.
        return owner.tokenize(content, raw, decodeStrings, this);
    }

    @Override
    protected void done() {
        // Calling get on a cancelled worker would throw CancellationException, so this return also
        // keeps the error path below from running.
        if (isCancelled()) {
            return;
        }
        try {
            final StyledText text = get();
            if (text != null) {
                PdfSyntaxHighlighter.render(text, textPane);
            }
        } catch (final Exception e) {
            ErrorLog.logException(e, "Failed to highlight object");
            textPane.setText("Failed to highlight object: " + e.getMessage());
        }
    }
}
