/*
 * Holds the per-macroblock scratch buffers and neighbour context used while coding one macroblock.
 * The 25 sub-block contexts are views into shared buffers at 4x4 offsets, so writing through a
 * context writes into yTokenCoeffs, uvTokens, auxBuf or modeBuf. The constructor calls reset
 * before building the contexts. reset always ends by loading the default above-context weights.
 */
package app.sound.synth;

import java.util.Arrays;

final class ContextBuffers {

	/**
	 * 384 entries: a 16x16 luma area at 0, then two 64-entry chroma planes at 256 and 320.
	 */
	final BlockWriter yTokenCoeffs = new BlockWriter(16 * 24);
	/**
	 * 25 blocks of 16 entries, one per sub-block context.
	 */
	final BlockWriter uvTokens = new BlockWriter(16 * 25);
	private BlockWriter auxBuf = new BlockWriter(16 * 25);
	final BlockWriter modeBuf = new BlockWriter(0x19), subBlockA = new BlockWriter(0x10), subBlockB = new BlockWriter(0x10), subBlockC = new BlockWriter(0x10), subBlockD = new BlockWriter(0x10);

	final IndexedList subBlocks = new IndexedList(0x19);

	NeighborInfo neighborA;
	IndexedList tokenList;
	NeighborInfo neighborB;
	int mbX, mbY;
	boolean hasSegment, hasLoopFilter;
	IndexedList mvRefs;
	ScanState scanner;
	int refMode;
	boolean useLeft, useAbove, useTop;
	final int[] segmentCounts = new int[3];
	final short[][] mvPredictors = new short[SegmentLimits.COUNT][4];
	boolean hasCoeffs, skipMb;

	final byte[] refLeft = new byte[4], refAbove = new byte[4], modeLeft = new byte[4], modeAbove = new byte[4];

	public ProbSet coeffCtxA, coeffCtxB;

	/**
	 * 836 entries.
	 */
	final BlockWriter scratch = new BlockWriter(209 << 2);

	private BlockWriter slice(final int i) {
		return this.yTokenCoeffs.offset(i);

	}

	public final BlockWriter getLumaBuffer() {
		return this.slice(16 * 16);
	}

	public final BlockWriter getChromaBuffer() {
		return this.slice(16 * 20);
	}

	public ContextBuffers(final DecodeContext dec) {
		this.reset(dec);
		this.initSubBlocks();
	}

	private void initSubBlocks() {
		int i, j;
		for (i = 0; i < 4; i++) {
			for (j = 0; j < 4; j++) {
				// Luma block (i, j) starts at row 4i with stride 16, so offset 64i + 4j; block 5
				// (i=1, j=1) starts at 68.
				this.subBlocks.put((i << 2) + j, new SubblockContext(this.yTokenCoeffs.offset((i << 2 << 4) + (j << 2))));
			}
		}
		// uv
		for (i = 0; i < 2; i++) {
			for (j = 0; j < 2; j++) {
				// Chroma planes are 8 wide, so block (i, j) sits at 32i + 4j inside the plane at
				// 256; block 19 (i=1, j=1) starts at 256 + 36.
				this.subBlocks.put(16 + (i << 1) + j, new SubblockContext(this.slice(16 * 16).offset((i << 2 << 3) + (j << 2))));
			}
		}
		for (i = 0; i < 2; i++) {
			for (j = 0; j < 2; j++) {
				this.subBlocks.put(20 + (i << 1) + j, new SubblockContext(this.slice(16 * 20).offset((i << 2 << 3) + (j << 2))));
			}
		}
		// Context 24 gets no pixel view, only the token, aux and mode slots below.
		this.subBlocks.put(24, new SubblockContext(null));
		// Context i gets entries 16i to 16i + 15 of uvTokens and auxBuf and slot i of modeBuf.
		for (i = 0; i < 0x19; i++) {
			((SubblockContext) this.subBlocks.get(i)).tokens = this.uvTokens.offset(i << 4);
			((SubblockContext) this.subBlocks.get(i)).auxTokens = this.auxBuf.offset(i << 4);
			((SubblockContext) this.subBlocks.get(i)).modeSlot = this.modeBuf.offset(i);
		}

	}

	public final void reset(final DecodeContext dec) {
		// A zero refMode turns off both left and above context.
		if (this.refMode != 0) {
			this.useLeft = true;
			this.useAbove = true;
		}
		else {
			this.useLeft = false;
			this.useAbove = false;
		}
		this.hasCoeffs = false;
		this.skipMb = false;
		Arrays.fill(this.refAbove, (byte) 0);
		Arrays.fill(this.modeAbove, (byte) 0);
		Arrays.fill(this.refLeft, (byte) 0);
		Arrays.fill(this.modeLeft, (byte) 0);
		// initContexts runs last, so after reset hasCoeffs and skipMb end up true and refAbove and
		// modeAbove hold the defaults; only refLeft and modeLeft stay zero.
		this.initContexts(dec);
	}

	private void initContexts(final DecodeContext dec) {
		this.hasCoeffs = true;
		this.skipMb = true;
		Arrays.fill(this.refAbove, (byte) 0);
		Arrays.fill(this.modeAbove, (byte) 0);
		// refAbove is indexed by RefFrame ordinal: intra 2, last 0, golden and altref -2.
		this.refAbove[RefFrame.INTRA_FRAME.ordinal()] = 2;
		this.refAbove[RefFrame.LAST_FRAME.ordinal()] = 0;
		this.refAbove[RefFrame.GOLDEN_FRAME.ordinal()] = -2;
		this.refAbove[RefFrame.ALTREF_FRAME.ordinal()] = -2;
		this.modeAbove[0] = 4;
		// Realtime speed uses -12 for slot 1 where other speeds use -2.
		if (dec.config.speed == EncodeSpeed.REALTIME) {
			this.modeAbove[1] = -12;
		}
		else {
			this.modeAbove[1] = -2;
		}
		this.modeAbove[2] = 2;
		this.modeAbove[3] = 4;
	}
}
