package app.sound.synth;

import java.util.EnumSet;
import java.util.Set;

/**
 * Macroblock prediction modes: the four whole-block intra modes, per-subblock intra, then the inter modes.
 */
enum MbMode {
    /**
     * REF_MODES takes NEARESTMV..SPLITMV inclusive by declaration order, so inter modes must stay
     * last and together.
     */
    DC_PRED, V_PRED, H_PRED, TM_PRED, B_PRED, NEARESTMV, NEARMV, ZEROMV, NEWMV, SPLITMV;

    static final int COUNT = values().length;

    static final Set<MbMode> ALL = EnumSet.allOf(MbMode.class);

    /** the modes that predict from a reference frame */
    static final Set<MbMode> REF_MODES = EnumSet.range(NEARESTMV, SPLITMV);
}
