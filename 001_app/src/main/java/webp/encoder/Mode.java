package webp.encoder;

/**
 * VP8 intra prediction modes.
 */
enum Mode {
    /**
     * Whole-block predictions; B_PRED marks a luma macroblock predicted per 4x4 subblock.
     */
    DC_PRED,
    V_PRED,
    H_PRED,
    TM_PRED,
    B_PRED
}
