package app.sound.synth;

/**
 * Quantized and dequantized output of one 4x4 block.
 */
final class Dequant {
}
