package org.jpedal.inspector;

import javax.swing.SwingWorker;

import org.jpedal.codec.FontSource;
import org.jpedal.pdf.objects.PdfNamedObject;
import org.jpedal.pdf.objects.PdfObject;
import org.jpedal.utils.BooleanPair;
import org.jpedal.utils.ErrorLog;

/**
 * Checks in the background whether the selected object is an image and whether it has a stream,
 * then enables the side panel buttons to match
 *
 * @see SwingWorker
 */
final class ImageCheckWorker extends SwingWorker {

    private String objectKey;
    private FontSource reader;
    private final SidePanel owner;

    /**
     * The check runs in the background; done() updates the owner's buttons on the event dispatch
     * thread.
     */
    ImageCheckWorker(final SidePanel owner, final String objectKey, final FontSource reader) {
        this.owner = owner;
        this.objectKey = objectKey;
        this.reader = reader;
    }

    @Override
    protected final void done() {
        if (this.isCancelled()) {
            return;
        }

        try {
            // get() rethrows any failure from doInBackground. That is logged, and the buttons are
            // left as they were.
            final BooleanPair pair = (BooleanPair) this.get();

            owner.showImageButton.setEnabled((Boolean) pair.getFirst());
            owner.decodeStreamButton.setEnabled((Boolean) pair.getSecond());

        } catch (final Exception e) {
            ErrorLog.logException(e, "Failed to determine if object is image: " + e.getMessage());
        }
    }

    @Override
    protected final Object doInBackground() throws Exception {
        // The same key is read twice, once into each object type, so each one fills its own
        // fields.
        final PdfObject objectAsName = new PdfNamedObject(objectKey);
        reader.readObject(objectAsName);

        final PdfObject objectAsImage = new PdfNamedObject(objectKey);
        reader.readObject(objectAsImage);

        // image subtype check and stream presence
        return BooleanPair.of(objectAsName.getConstant(1147962727) == 1026635598, objectAsImage.stream != null);
    }
}
