package app.sound.synth;

/**
 * Above or left entropy contexts of a macroblock.
 */
final class ProbSet {
}
