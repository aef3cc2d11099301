/*
 * Checked exception for PDF errors whose getMessage returns its own stored field, an empty string
 * when built without a message.
 */
package org.jpedal.errors;

public class PdfException extends Exception
{
    String message ="";
    
    @Override
    public String getMessage(){
        return message;
    }
    public PdfException() {
        super();
    }

    public PdfException(String s) {
        super(s);
        message=s;
    }

    public PdfException(String message, Throwable cause) {
        super(message, cause);
        this.message=message;
    }
}
