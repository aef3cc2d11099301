/*
 * Keeps motion-vector pairs, per-mode sub-vectors and per-mode counters for a macroblock, and runs
 * the 4x4 intra mode search. selectBestModes walks the 16 luma sub-blocks in order and tries every
 * mode in ModeOrder.MODES on each. It keeps the lowest rate-distortion cost and reconstructs the
 * block. It then adds that block's bits and distortion into the caller's best candidate.
 */
package app.sound.synth;

import java.util.EnumMap;
import java.util.HashMap;

final class MacroblockModeState {

	static final int[] default_modes = {0, 1, 2, 3, 4, 5, 6, 7};

	final ShortPair[] mvPair = {new ShortPair(), new ShortPair()};

	final ShortPair[][] subMvs = new ShortPair[2][MbMode.COUNT];

	final ShortPair topMv = new ShortPair(), leftMv = new ShortPair();

	final EnumMap modeCounts = new EnumMap(MbMode.class);

	/**
	 * Sized to match the eight default modes.
	 */
	final int[] orderBuf = new int[MacroblockModeState.default_modes.length];

	MacroblockModeState() {
		for (int i = 0; i < subMvs.length; i++) {
			for (int j = 0; j < subMvs[i].length; j++) {
				subMvs[i][j] = new ShortPair();
			}
		}
		for (final MbMode b : (Iterable<MbMode>) MbMode.ALL) {
			// Each counter is a one-element array, so it can be incremented in place without
			// putting a new value.
			modeCounts.put(b, new int[1]);
		}
	}

	// picks the cheapest sub-block mode for each of the 16 luma blocks,
	// stopping early once the distortion exceeds that of the given best
	static void selectBestModes(final FrameDecodeState m, final ModeCandidate best) {
		final ContextBuffers buffers = m.contextBuffers;
		// The bit total starts from the B_PRED cost looked up for row mbY.
		int intra = ((Integer) ((HashMap) m.intraModeMaps.get(buffers.mbY)).get(MbMode.B_PRED.ordinal()));
		long distortion = 0L;
		IntraPredictor.extendEdges(buffers);
		// Bit costs come from segmentMaps unless mbY is 0, where each block picks a map by its
		// above and left sub-modes.
		HashMap droplet = m.segmentMaps;
		final ModeCandidate sub = new ModeCandidate();
		ModeCandidate tk = sub;
		int mode2;
		for (mode2 = 0; mode2 < 16; mode2++) {
			final IndexedList list = buffers.tokenList;
			final int pos = buffers.mbX;
			final int[] nbmask = {-1};
			if (m.contextBuffers.mbY == 0) {
				final int context = NeighborLookup.aboveMode(list, mode2, pos);
				final int thresh = NeighborLookup.leftMode(list, mode2);
				final HashMap tile = (HashMap) m.subModeMaps.get(context);
				droplet = (HashMap) tile.get(thresh);
			}
			final HashMap border = droplet;
			final int borderDiv = mode2;
			final int[] best_mode = nbmask;
			final FrameDecodeState m2 = m;
			final SubblockContext x = (SubblockContext) m2.contextBuffers.subBlocks.get(borderDiv);
			final MacroblockState b = (MacroblockState) m2.blockPredictors.get(borderDiv);
			final int pitch = m2.contextBuffers.neighborB.stride;

			// tk is reused for every block, so its cost is reset to the maximum before the mode
			// trials.
			tk.rdCost = Long.MAX_VALUE;
			// row above and column to the left of the block
			BlockWriter arr2 = x.locate(m2.contextBuffers.neighborB.yBuffer).offset(-pitch);
			BlockWriter arr3 = x.locate(m2.contextBuffers.neighborB.yBuffer).offset(-1);
			// Top-left corner pixel, just before the row above.
			final short tl_valid = arr2.get(-1);
			for (Integer subber : ModeOrder.MODES) {
				final int submode = subber;
				final int modeBits = (Integer) border.get(submode);
				m.tokenStats.predict(arr2, arr3,
						pitch, submode, x.predictor, 16, tl_valid);

				final long cost = ErrorMeasure.distortion(b.data(), b.stride, x.predictor);
				final long rate2 = RdSearch.rdCost(m.rdLambda, m.qIndex, modeBits, cost);

				// Strictly lower cost wins, so on a tie the mode listed earlier in ModeOrder.MODES
				// stays.
				if (rate2 < tk.rdCost) {
					tk.mode = modeBits;
					tk.distortion = cost;
					tk.rdCost = rate2;
					best_mode[0] = submode;
				}
			}
			x.modeRecord.setMode(best_mode[0]);
			// Reconstruction runs per block, inside the loop, ahead of the next block's
			// prediction.
			ReconBlock.reconstruct(m, mode2);
			intra += sub.mode;
			distortion += sub.distortion;
			((BlockContext) list.current()).blockTokens[mode2].setMode(best_mode[0]);
			// Early exit once the running distortion passes the best's; breaking at block 5 leaves
			// mode2 at 5.
			if (distortion > best.distortion) {
				break;
			}

		}
		// The bit total is stored even after an early exit.
		best.mode = intra;
		if (mode2 == 16) {
			best.distortion = distortion;
			best.rdCost = RdSearch.rdCost(m.rdLambda, m.qIndex, intra, distortion);
		}
		else {
			// An unfinished search reports maximum costs so the caller's comparison rejects it.
			best.distortion = Integer.MAX_VALUE;
			best.rdCost = Integer.MAX_VALUE;
		}
	}

}
