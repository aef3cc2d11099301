package app.sound.synth;

/**
 * Mode chosen for one macroblock.
 */
final class ModeInfo {

    /**
     * Defaults to DC_PRED, the first whole-block intra mode.
     */
    MbMode mode = MbMode.DC_PRED;
}
