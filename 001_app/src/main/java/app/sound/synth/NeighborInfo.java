package app.sound.synth;

/**
 * A frame buffer of Y, U and V planes around the macroblock.
 */
final class NeighborInfo {
}
