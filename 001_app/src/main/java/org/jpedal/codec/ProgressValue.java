package org.jpedal.codec;

/** Progress of the page decode in percent, with a message on the stage reached. */
public class ProgressValue {

    /** percent done, -1 before a decode has started */
    public float percentage = -1;

    private String message;

    public void setMessage(final String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    /** the percentage reached for a page, -1 when no decode has started */
    public int getPageProgress(final int page) {
        // Truncates toward zero, so 99.9 reports 99; any negative value reports -1.
        return percentage < 0 ? -1 : (int) percentage;
    }
}
