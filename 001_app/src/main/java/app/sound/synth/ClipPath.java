package app.sound.synth;

/**
 * Page, annotation or overlay clip token: the PDF code stores it, passes it on and tests it for
 * null, and never looks inside.
 */
public final class ClipPath {
}
