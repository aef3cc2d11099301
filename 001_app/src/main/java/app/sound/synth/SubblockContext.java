package app.sound.synth;

/**
 * Reconstruction side of one 4x4 block: its prediction, quantized and dequantized coefficients
 * and its end-of-block slot.
 */
final class SubblockContext {

    /**
     * Only predictor is fixed at construction, and the other views start null.
     */
    final BlockWriter predictor;
    BlockWriter tokens;
    BlockWriter auxTokens;
    BlockWriter modeSlot;

    SubblockContext(final BlockWriter predictor) {
        this.predictor = predictor;
    }
}
