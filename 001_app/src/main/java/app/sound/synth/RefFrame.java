/*
 * The four reference kinds, intra plus three inter, with ready-made sets and a REF_COUNT of 4.
 */
package app.sound.synth;

import java.util.EnumSet;

enum RefFrame {

	INTRA_FRAME, LAST_FRAME, GOLDEN_FRAME, ALTREF_FRAME;

	final static EnumSet ALL_REFS = EnumSet.allOf(RefFrame.class);

	final static EnumSet INTER_REFS = EnumSet.of(RefFrame.LAST_FRAME, GOLDEN_FRAME, ALTREF_FRAME);

	final static int REF_COUNT = ALL_REFS.size();
}
