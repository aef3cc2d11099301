package app.sound.synth;

/**
 * Source and quantizer settings of one 4x4 block.
 */
final class Block {
}
