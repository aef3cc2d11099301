/*
 * Holds one mode-info record and sixteen coefficient caches per block; the static check reports
 * whether the list's current entry has a mode outside the reference-mode set.
 */
package app.sound.synth;

final class BlockContext {
	final ModeInfo modeInfo;
	final CoeffCache[] blockTokens = new CoeffCache[16];

	BlockContext() {
		this.modeInfo = new ModeInfo();
		for (int i = 0; i < this.blockTokens.length; i++) {
			this.blockTokens[i] = new CoeffCache();
		}

	}

	static boolean refNotInSet(final IndexedList el) {
		if (!MbMode.REF_MODES.contains(((BlockContext) el.current()).modeInfo.mode)) {
			return true;
		}
		return false;
	}

}
