package app.sound.synth;

/**
 * Page, annotation or overlay clip token: the PDF code stores it, passes it on and tests it for
 * null; the object store hands out the value it holds.
 */
public final class ClipPath {

    /**
     * Held as given, null included, and getValue returns the same reference.
     */
    private final Object value;

    public ClipPath(final Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
