/*
 * Does the same check as StreamImageWorker, but for the reference fixed at construction rather
 * than the owner's current objectRef. doInBackground reads that object twice and returns a pair:
 * whether one constant equals a fixed value, and whether the second copy has a stream. done() then
 * sets the owner's image and decode buttons from the pair on the Swing event thread.
 */
package org.jpedal.inspector;

import javax.swing.SwingWorker;

import org.jpedal.pdf.objects.PdfNamedObject;
import org.jpedal.pdf.objects.PdfObject;
import org.jpedal.utils.BooleanPair;
import org.jpedal.utils.ErrorLog;

final class StreamStringWorker extends SwingWorker {

    private XRefStreamViewer owner;
    private String ref;

    StreamStringWorker(final XRefStreamViewer owner, final String objRef) {
        this.owner = owner;
        this.ref = objRef;
    }

    @Override
    protected final void done() {
        // A worker cancelled by a newer load skips the update, so stale results never reach the
        // buttons.
        if (isCancelled()) {
            return;
        }

        try {
            BooleanPair result = (BooleanPair) get();
            owner.imageButton.setEnabled((Boolean) result.getFirst());
            owner.decodeButton.setEnabled((Boolean) result.getSecond());
        } catch (Exception e) {
            ErrorLog.logException(e, "Failed to determine if object is image: " + e.getMessage());
        }
    }

    @Override
    protected final Object doInBackground() throws Exception {

        PdfObject pdfObject = new PdfNamedObject(ref);
        owner.source.readObject(pdfObject);
        PdfObject pdfImageObject = new PdfNamedObject(ref);
        owner.source.readObject(pdfImageObject);

        return BooleanPair.of(pdfObject.getConstant(1147962727) == 1026635598, pdfImageObject.stream != null);
    }
}
