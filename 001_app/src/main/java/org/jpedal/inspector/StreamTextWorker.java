/*
 * Loads and decodes one PDF object's stream in the background and puts the text into a given text
 * pane. doInBackground calls readStream off the event dispatch thread. That method records a
 * failure message in the error field instead of throwing. done then runs on the event dispatch
 * thread, and either shows the text or disposes the dialog and reports why nothing could be shown.
 */
package org.jpedal.inspector;

import java.awt.Component;
import java.nio.charset.StandardCharsets;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextPane;
import javax.swing.SwingWorker;

import org.jpedal.codec.FontSource;
import org.jpedal.pdf.objects.PdfObject;
import org.jpedal.utils.ErrorLog;

final class StreamTextWorker extends SwingWorker {
    private FontSource reader;
    private String stream;
    private JDialog dia;
    private Component parent;
    private JTextPane text;
    /**
     * Written only by readStream in the background and read in done; null means no exception
     * occurred.
     */
    private String error;

    StreamTextWorker(FontSource reader, String stream, JDialog dia, Component parent, JTextPane text) {
        this.reader = reader;
        this.stream = stream;
        this.dia = dia;
        this.parent = parent;
        this.text = text;
    }

    /**
     * Returns null both when the read throws and when the decoded data is null; done uses the
     * error field to tell the two apart.
     */
    private String readStream() {
        try {
            FontSource reader = this.reader;
            String stream = this.stream;


            PdfObject objectToDecode = new PdfObject(stream);

            reader.readObject(objectToDecode);
            // The fifth argument is true when the object's type equals the constant 1365674082,
            // and the sixth passes on the object's compression flag.
            byte[] data = reader.getObjectReader().readStream(objectToDecode, false, true, false, objectToDecode.getObjectType() == 1365674082, objectToDecode.isCompressed(), null);

            if (data == null) {
                return null;
            }

            // Output as string, but use ISO-8859-1 to preserve byte content
            // (stream data is binary, not necessarily valid UTF-8)
            return new String(data, StandardCharsets.ISO_8859_1);
        } catch (Exception e) {
            // The message is kept for done to show, since an exception thrown here would only
            // surface through get().
            this.error = "Failed to read stream:\n" + e.getMessage();
            ErrorLog.logException(e, "Exception thrown whilst getting stream text for display");
            return null;
        }
    }

    @Override
    protected final void done() {
        if (this.isCancelled()) {
            return;
        }

        try {
            // get() does not block here, because done runs only after doInBackground has finished.
            String streamText = (String) this.get();

            if (error != null) {
                dia.dispose();
                JOptionPane.showMessageDialog(this.parent, error, "An error has occurred!", JOptionPane.ERROR_MESSAGE);
            } else if (streamText == null || streamText.isBlank()) {
                dia.dispose();
                JOptionPane.showMessageDialog(this.parent, "No stream present", "An error has occurred!", JOptionPane.ERROR_MESSAGE);
                ErrorLog.logMessage("Failed to read stream: No stream present in object");
            } else {
                // Limit to 2M characters
                final int MAX_CHARS = 2_000_000;
                // Long streams are cut so the pane stays responsive: a 2,500,000-character stream
                // shows its first 2,000,000 characters, then a note with the full length.
                if (streamText.length() > MAX_CHARS) {
                    // Truncate at 2M characters
                    String truncated = streamText.substring(0, MAX_CHARS);
                    text.setText(truncated + "\n\n[Truncated to 2M characters. Stream is " + streamText.length() + " characters]");
                } else {
                    text.setText(streamText);
                }
            }
        } catch (Exception e) {
            ErrorLog.logException(e, "Failed to display stream: " + e.getMessage());
        }
    }

    @Override
    protected final Object doInBackground() throws Exception {
        // The String returned here is what get() hands back in done.
        return readStream();
    }
}
