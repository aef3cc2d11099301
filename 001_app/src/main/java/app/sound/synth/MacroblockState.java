package app.sound.synth;

/**
 * Per 4x4 block encoder state: its residual view and the quantizer tables (shift, zero bin,
 * rounding, zero-run boost, step) of its quantizer index.
 */
final class MacroblockState {

    /**
     * Only srcDiff is fixed at construction, and the other views start null.
     */
    final BlockWriter srcDiff;
    BlockWriter probsB;
    BlockWriter probsC;
    BlockWriter probsD;
    BlockWriter probsE;
    BlockWriter probsF;

    MacroblockState(final BlockWriter srcDiff) {
        this.srcDiff = srcDiff;
    }
}
