/*
 * Checks a named object off the event thread, then enables or disables the owning
 * ObjectTreeFrame's show-image and decode-stream buttons. doInBackground resolves the name twice
 * through the owner's store, once to read a type constant and once to test for stream data, and
 * returns both answers as a BooleanPair that done applies on the event thread.
 */
package org.jpedal.inspector;

import javax.swing.SwingWorker;

import org.jpedal.pdf.objects.PdfNamedObject;
import org.jpedal.pdf.objects.PdfObject;
import org.jpedal.utils.BooleanPair;
import org.jpedal.utils.ErrorLog;

final class StreamDecodeWorker extends SwingWorker {

	private String objectName;
    private ObjectTreeFrame owner;
	
	StreamDecodeWorker(ObjectTreeFrame owner, String objectName) {
		
    	this.owner = owner;
        this.objectName = objectName;
    }

    /**
     * runs once SwingWorker complete
     */
    @Override
    protected final void done() {
    	
        // A cancelled worker leaves both buttons unchanged.
        if (isCancelled()) return;
        
        try {
        	
        	BooleanPair result;
        	result = (BooleanPair) get();
        	owner.showImageButton.setEnabled((Boolean) result.getFirst());
        	owner.decodeStreamButton.setEnabled((Boolean) result.getSecond());
        	
        } catch (Exception ex) {
        	
            ErrorLog.logException(ex, "Failed to determine if object is image: " + ex.getMessage());
        }
    }

	@Override
	protected final Object doInBackground() throws Exception {
		
		PdfObject obj = new PdfNamedObject(objectName);
		owner.store.resolveObject(obj);
    	
    	PdfObject imgObj = new PdfNamedObject(objectName);
    	owner.store.resolveObject(imgObj);
    	
		// first: object is an image, second: object has stream data
		return BooleanPair.of(obj.getConstant(1147962727) == 1026635598, imgObj.stream != null);
	}
}
