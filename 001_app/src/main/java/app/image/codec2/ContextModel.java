/*
 * Sets up the probability state of each CABAC context before an intra slice's data is coded. init
 * must run before contexts is read, since every entry stays null until then; it maps each entry of
 * INIT_VALUES through the slope and offset formula at the given QP into the mode and bits fields
 * of a fresh Parameters. Each index constant is the running total of the value rows before it,
 * e.g. LAST_X 12 = 3 + 1 + 1 + 1 + 2 + 4.
 */
package app.image.codec2;

/**
 * The CABAC context variables an intra slice uses, each set from its initValue (initType 0) and
 * the slice QP as H.265 9.3.2.2 gives it. The constants are the first index of each syntax
 * element's contexts.
 */
final class ContextModel {

    static final int SPLIT_CU = 0;
    static final int PART_MODE = 3;
    static final int PREV_INTRA_LUMA = 4;
    static final int CHROMA_PRED = 5;
    static final int CBF_LUMA = 6;
    static final int CBF_CHROMA = 8;
    static final int LAST_X = 12;
    static final int LAST_Y = 30;
    static final int CODED_SUB_BLOCK = 48;
    static final int SIG = 52;
    static final int GREATER1 = 94;
    static final int GREATER2 = 118;

    private static final int[] INIT_VALUES = {
            139, 141, 157,
            184,
            184,
            63,
            111, 141,
            94, 138, 182, 154,
            110, 110, 124, 125, 140, 153, 125, 127, 140, 109, 111, 143, 127, 111, 79, 108, 123, 63,
            110, 110, 124, 125, 140, 153, 125, 127, 140, 109, 111, 143, 127, 111, 79, 108, 123, 63,
            91, 171, 134, 141,
            111, 111, 125, 110, 110, 94, 124, 108, 124, 107, 125, 141, 179, 153, 125, 107, 125, 141,
            179, 153, 125, 107, 125, 141, 179, 153, 125, 140, 139, 182, 182, 152, 136, 152, 136, 153,
            136, 139, 111, 136, 139, 111,
            140, 92, 137, 138, 140, 152, 138, 139, 153, 74, 149, 92, 139, 107, 122, 152, 140, 179,
            166, 182, 140, 227, 122, 197,
            138, 153, 136, 167, 152, 152
    };

    final Parameters[] contexts = new Parameters[INIT_VALUES.length];

    void init(final int sliceQp) {
        final int qp = Math.max(0, Math.min(51, sliceQp));
        for (int i = 0; i < contexts.length; i++) {
            // Worked at QP 26: 139 gives m = 8 * 5 - 45 = -5 and n = 11 * 8 - 16 = 72, so state =
            // (-130 >> 4) + 72 = -9 + 72 = 63, giving mode 0 and bits 0; 154 gives m = 0, n = 64,
            // state 64, mode 1 and bits 0.
            final int m = (INIT_VALUES[i] >> 4) * 5 - 45;
            final int n = ((INIT_VALUES[i] & 15) << 3) - 16;
            final int state = Math.max(1, Math.min(126, ((m * qp) >> 4) + n));
            final Parameters context = new Parameters();
            context.mode = state <= 63 ? 0 : 1;
            context.bits = context.mode == 1 ? state - 64 : 63 - state;
            contexts[i] = context;
        }
    }
}
