/*
 * Works out on a background thread which of the owner's two buttons apply to the object named by
 * owner.objectRef, and sets them on the Swing event thread. objectRef is read when the work
 * starts, not when the worker is built. The first flag compares one constant of the object with a
 * fixed value. The second says whether a second read of the object has a stream.
 */
package org.jpedal.inspector;

import javax.swing.SwingWorker;

import org.jpedal.pdf.objects.PdfNamedObject;
import org.jpedal.pdf.objects.PdfObject;
import org.jpedal.utils.BooleanPair;
import org.jpedal.utils.ErrorLog;

final class StreamImageWorker extends SwingWorker {

    private XRefStreamViewer owner;

    StreamImageWorker(final XRefStreamViewer owner) {
        this.owner = owner;
    }

    @Override
    protected final void done() {
        // A cancelled worker has been replaced by a newer load, so it leaves the buttons as they
        // are.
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
        PdfObject pdfObject = new PdfNamedObject(owner.objectRef);
        owner.source.readObject(pdfObject);
        PdfObject pdfImageObject = new PdfNamedObject(owner.objectRef);
        owner.source.readObject(pdfImageObject);

        boolean isImage = pdfObject.getConstant(1147962727) == 1026635598;
        boolean hasStream = pdfImageObject.stream != null;

        return BooleanPair.of(isImage, hasStream);
    }
}
