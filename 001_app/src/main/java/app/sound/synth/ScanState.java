package app.sound.synth;

/**
 * State of the macroblock scan over the frame.
 */
final class ScanState {
}
