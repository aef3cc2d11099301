package app.sound.synth;

/**
 * Token cache of one luma subblock.
 */
final class CoeffCache {
}
