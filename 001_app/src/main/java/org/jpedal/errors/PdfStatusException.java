/*
 * Final PdfException subtype whose one-argument constructor puts the text only into the inherited
 * field read by getMessage.
 */
package org.jpedal.errors;

public final class PdfStatusException extends PdfException {

    public PdfStatusException(String s) {
        this.message = s;
    }

    public PdfStatusException(String message, Throwable cause) {
        super(message, cause);
    }
}
