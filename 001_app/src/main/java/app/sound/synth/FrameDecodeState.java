/*
 * Holds the per-frame coding state: token and coefficient buffers, 25 block-predictor records,
 * motion-vector cost tables, a motion search candidate list, mode counters and reference counts.
 * The constructor borrows shared tables from the decode context, fills the vector cost tables,
 * builds the predictors and a ContextBuffers, and applies the search settings. loadFrame snapshots
 * the probability buffers, points each block predictor at the source pixels of the current
 * neighbour entry, picks reference costs from the active reference set, and clears every counter.
 * getModeCounts then reports intra against inter use from refCounts.
 */
package app.sound.synth;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;

final class FrameDecodeState {

	final BlockWriter lumaTokens = new BlockWriter(16 * 25), chromaTokens = new BlockWriter(16 * 25), dcTokens = new BlockWriter(256);

	final IndexedList blockPredictors = new IndexedList(25);

	int qIndex, tokenCount, mbIndex, rdLambda, frameType, mbStride;
	private BlockWriter probs;
	BlockWriter modeProbs, lastProbs;

	NeighborInfo mbInfo;

	final ContextBuffers contextBuffers;
	private int[] refQuant = new int[RefFrame.REF_COUNT];

	private IndexedList vectorList = new IndexedList(65);

	final HashMap intraModeMaps, subModeMaps, segmentMaps;

	final BlockWriter[] mvCoeffs = new BlockWriter[2];
	private BlockWriter[] probTables = new BlockWriter[2];

	final int[][] coefBands;

	private int vectorCount;
	final int[][] mvProbs = new int[2][2047];

	final int[][][][] coeffProbs;
	short mvMaxRow, mvMaxCol, mvMinRow, mvMinCol;
	final int[] yModeCounts = new int[SubblockContext.Y_MODES], uvModeCounts = new int[SubblockContext.UV_MODES];
	final EnumMap refCounts = new EnumMap(RefFrame.class);
	int prevMode;
	long totalBits, prevBits;
	boolean useSkip;
	final int[][][][] coefCounts = new int[4][8][3][TreeParams.ENTRY_COUNT];

	final int[] histA = new int[20], histC = new int[20],
			histB = new int[20];
	final int[] tokenBuf = new int[1024];

	org.jpedal.k.b.k encodeTransform, doublePassTransform, decodeTransform;
	Callback subpelFilter;
	final IntraPredictor tokenStats = new IntraPredictor();
	final MacroblockModeState modeState = new MacroblockModeState();
	int aboveCtx, leftCtx, aboveMode, leftMode;

	FrameDecodeState(final DecodeContext dec) {
		// motion vectors
		this.mvCoeffs[0] = dec.tables.mvCosts[0].offset(1024);
		this.mvCoeffs[1] = dec.tables.mvCosts[1].offset(1024);
		// Centring the views at 256 lets initMvTables write indexes -255 to 255 directly.
		this.probTables[0] = dec.tables.probCosts[0].offset(256);
		this.probTables[1] = dec.tables.probCosts[1].offset(256);
		initMvTables(this.probTables);

		this.intraModeMaps = dec.tables.intraModeMaps;
		this.coefBands = dec.tables.coefBands;
		this.subModeMaps = dec.tables.subModeMaps;
		this.segmentMaps = dec.tables.segmentMaps;
		this.coeffProbs = dec.tables.coeffProbs;
		// Only entry 0 of tokenBuf is seeded here.
		this.tokenBuf[0] = dec.frames.refColor;
		initBlockPredictors();
		this.contextBuffers = new ContextBuffers(dec);
		this.initFromConfig(dec);
		// Only histA is preset to 128; histB and histC stay zero.
		Arrays.fill(this.histA, 128);
		// Putting 0 for every reference keeps the unboxing in getModeCounts from meeting a missing
		// key.
		this.resetRefCounts();
	}

	// cost of each motion vector component, the same for both signs
	private static void initMvTables(final BlockWriter[] mvprobs) {
		int i = 1;
		// A zero component costs a fixed 300.
		mvprobs[0].set((short) 300);
		mvprobs[1].set((short) 300);
		for (; i <= 255; i++) {
			// Each magnitude i from 1 to 255 gets one cost, written at i and -i in both tables.
			final double cost = 256.0 * (2.0 * (QuantTable.log2(i * 8) + 0.6));
			mvprobs[0].set(i, (short) (int) cost);
			mvprobs[1].set(i, (short) (int) cost);
			mvprobs[0].set(-i, (short) (int) cost);
			mvprobs[1].set(-i, (short) (int) cost);
		}
	}

	private void resetRefCounts() {
		// The cast is needed because ALL_REFS is a raw EnumSet.
		for (final RefFrame r : (Iterable<RefFrame>) RefFrame.ALL_REFS) {
			this.refCounts.put(r, 0);
		}
	}

	// 4x4 offsets
	private void initBlockPredictors() {
		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < 4; j++) {
				// Luma predictor (i, j) starts at 64i + 4j in lumaTokens, the same layout
				// ContextBuffers uses.
				blockPredictors.put((i << 2) + j, new MacroblockState(this.lumaTokens.offset((i << 2 << 4) + (j << 2))));
			}
		}
		for (int i = 0; i < 2; i++) {
			for (int j = 0; j < 2; j++) {
				// U predictors sit in the 8-wide plane at 256, so (i, j) starts at 256 + 32i + 4j.
				blockPredictors.put(16 + (i << 1) + j, new MacroblockState(this.lumaTokens.offset(16 * 16 + (i << 2 << 3) + (j << 2))));
			}
		}
		for (int i = 0; i < 2; i++) {
			for (int j = 0; j < 2; j++) {
				blockPredictors.put(20 + (i << 1) + j, new MacroblockState(this.lumaTokens.offset(16 * 20 + (i << 2 << 3) + (j << 2))));
			}
		}
		// Predictor 24 takes the 16 entries at 384, the last of the 400 in lumaTokens.
		blockPredictors.put(24, new MacroblockState(this.lumaTokens.offset(16 * 24)));
		// Each predictor also gets its own 16-entry slice of chromaTokens.
		for (int i = 0; i < 25; i++) {
			((MacroblockState) blockPredictors.get(i)).coeffs = this.chromaTokens.offset(i << 4);
		}
	}

	// set motion vector list
	private void resetVectorList() {
		// The list always starts with the zero vector as its single entry.
		this.vectorCount = 1;
		this.vectorList.items.set(this.vectorList.position, new Vector3(0, 0, 0));
	}

	// adds the four axis neighbours at the given step size
	private void addSplitVectors(final int vectorPitch, final int span) {
		vectorList.seek(this.vectorCount);
		// The third component is the buffer offset, first times pitch plus second; span 4 with
		// pitch 32 gives (-4, 0, -128).
		vectorList.add(new Vector3(-span, 0, -span * vectorPitch));
		vectorList.add(new Vector3(span, 0, span * vectorPitch));
		vectorList.add(new Vector3(0, -span, -span));
		vectorList.add(new Vector3(0, span, span));
		this.vectorCount += 4;
		// Position is rewound so later reads start at the zero vector.
		this.vectorList.position = 0;
	}

	// step sizes halve from 128; each step adds axis and diagonal neighbours
	private void buildVectorList(final int mv_sz) {
		this.resetVectorList();
		// Eight steps run (128, 64, ..., 1), each adding 8 vectors, so the list ends with 1 + 64 =
		// 65 entries, the full capacity of vectorList.
		for (int step_sz = 128; step_sz > 0; step_sz >>= 1) {
			this.addSplitVectors(mv_sz, step_sz);
			this.vectorList.seek(this.vectorCount);
			// Diagonals keep the same offset rule; step 2 with pitch 32 gives (-2, -2, -66).
			this.vectorList.add(new Vector3(-step_sz, -step_sz, -step_sz * mv_sz - step_sz));
			this.vectorList.add(new Vector3(-step_sz, +step_sz, -step_sz * mv_sz + step_sz));
			this.vectorList.add(new Vector3(+step_sz, -step_sz, +step_sz * mv_sz - step_sz));
			this.vectorList.add(new Vector3(+step_sz, +step_sz, +step_sz * mv_sz + step_sz));
			this.vectorList.position = 0;
			this.vectorCount += 4;
		}
	}

	// step sizes halve from 128; each step adds only axis neighbours
	private void buildSimpleVectorList(final int mv_sz) {
		this.resetVectorList();
		// Axis neighbours only, so the list ends with 1 + 8 * 4 = 33 entries.
		for (int step_sz = 128; step_sz > 0; step_sz >>= 1) {
			this.addSplitVectors(mv_sz, step_sz);
		}
	}

	final void initFromConfig(final DecodeContext dec) {
		final FrameStore f = dec.frames;
		// set motion vector list
		if (dec.search.pattern == SearchPattern.NSTEP) {
			// The pitch comes from the stride of the buffer mapped to LAST_FRAME; any other
			// pattern leaves the vector list as it was.
			this.buildVectorList(f.buffers[(Integer) f.refIndex.get(RefFrame.LAST_FRAME)].stride);
		}
		// set motion vector list
		else if (dec.search.pattern == SearchPattern.DIAMOND) {
			this.buildSimpleVectorList(f.buffers[(Integer) f.refIndex.get(RefFrame.LAST_FRAME)].stride);
		}
		this.doublePassTransform = org.jpedal.k.b.j.b;
		this.encodeTransform = org.jpedal.k.b.j.c;
		this.decodeTransform = org.jpedal.k.b.j.d;
		// altFilter chooses callbackB as the sub-pixel filter, otherwise callbackA.
		if (dec.search.altFilter) {
			this.subpelFilter = ChannelSetup.callbackB;
		}
		else {
			this.subpelFilter = ChannelSetup.callbackA;
		}
		this.useSkip = dec.search.skipEnabled;
	}

	// intra count and the sum of all inter reference counts
	final Span getModeCounts() {
		int sum = 0;
		for (final RefFrame f : EnumSet.range(RefFrame.LAST_FRAME, RefFrame.ALTREF_FRAME)) {
			// Sums LAST, GOLDEN and ALTREF; with one intra and three inter uses the result is (1,
			// 3).
			sum += (int) this.refCounts.get(f);
		}
		return new Span((int) this.refCounts.get(RefFrame.INTRA_FRAME), sum);
	}

	final void loadFrame(final DecodeContext dec) {
		this.lastProbs = dec.lastProbs.copy();
		this.modeProbs = dec.modeProbs.copy();
		this.tokenCount = 0;
		this.mbInfo = dec.neighbors.current();
		final FrameDecodeState m = this;
		final NeighborInfo scan = this.contextBuffers.neighborB;
		final ContextBuffers cn = this.contextBuffers;

		int i;
		// Luma sub-blocks 0 to 15 are set up against the luma stride.
		for (i = 0; i < 16; i++) {
			((SubblockContext) cn.subBlocks.get(i)).setupLuma(i, scan.stride);
		}
		// Chroma indexes 16 to 19 set up U context i and V context i + 4 with the same index i;
		// context 24 is not touched.
		for (; i < 20; i++) {
			((SubblockContext) cn.subBlocks.get(i)).setupChroma(i, scan.uvStride);
			((SubblockContext) cn.subBlocks.get(i + 4)).setupChroma(i, scan.uvStride);
		}

		// Luma predictors read from a copy of the 256-entry dcTokens buffer, with stride 16.
		m.probs = m.dcTokens.copy();
		for (int i2 = 0; i2 < 4; i2++) {
			for (int j = 0; j < 4; j++) {
				MacroblockState pr;
				// next() walks the predictors in order, so this loop fills 0 to 15, the next one
				// 16 to 19 and the last 20 to 23.
				pr = (MacroblockState) m.blockPredictors.next();
				pr.source = m.probs;
				pr.stride = 16;
				pr.offset = (4 * i2 << 4) + 4 * j;
			}
		}
		for (int i2 = 0; i2 < 2; i2++) {
			for (int j = 0; j < 2; j++) {
				MacroblockState pr;
				pr = (MacroblockState) m.blockPredictors.next();
				pr.source = m.mbInfo.uBuffer;
				pr.stride = m.mbInfo.uvStride;
				// Chroma offsets use the plane stride: with uvStride 40, predictor (1, 1) starts
				// at 164.
				pr.offset = 4 * i2 * pr.stride + 4 * j;
			}
		}
		for (int i2 = 0; i2 < 2; i2++) {
			for (int j = 0; j < 2; j++) {
				MacroblockState pr;
				pr = (MacroblockState) m.blockPredictors.next();
				pr.source = m.mbInfo.vBuffer;
				pr.stride = m.mbInfo.uvStride;
				pr.offset = 4 * i2 * pr.stride + 4 * j;
			}
		}
		// The 24 next() calls advanced the list, so position is rewound to predictor 0.
		m.blockPredictors.position = 0;
		// With only LAST active a fixed pair is used; with only GOLDEN or only ALTREF, and more
		// than one reference frame configured, other fixed pairs are used; every other case, such
		// as a single GOLDEN with one reference frame, uses lastProb and goldenProb.
		if (dec.activeRefs.contains(RefFrame.LAST_FRAME) && dec.activeRefs.size() == 1) {
			Quantizer.calcRefCosts(this.refQuant, dec.intraProb, 255, 128);
		}
		else if (dec.config.refFrameCount > 1 &&
				dec.activeRefs.contains(RefFrame.GOLDEN_FRAME) &&
				dec.activeRefs.size() == 1) {
			Quantizer.calcRefCosts(this.refQuant, dec.intraProb, 1, 255);
		}
		else if (dec.config.refFrameCount > 1
				&& dec.activeRefs.contains(RefFrame.ALTREF_FRAME)
				&& dec.activeRefs.size() == 1) {
			Quantizer.calcRefCosts(this.refQuant, dec.intraProb, 1, 1);
		}
		else {
			Quantizer.calcRefCosts(this.refQuant, dec.intraProb,
					dec.lastProb,
					dec.goldenProb);
		}
		// All mode, coefficient, bit and reference counters restart at zero.
		TableReset.clear(this.coefCounts);
		TableReset.clear(this.yModeCounts);
		TableReset.clear(this.uvModeCounts);
		this.totalBits = this.prevBits = 0;
		this.resetRefCounts();
	}

}
