package app.sound.synth;

/**
 * Holds a block position plus its size and the reference buffer chosen by refIdx.
 */
final class PartitionBlock extends ShortPair {

	private BlockWriter tokens;
	private int width, height;
	private MotionSearchState owner;

	// a width or height of -1 is taken from the low three bits of the position
	PartitionBlock(final int row, final int col, final int refIdx, final int width, final int height, final MotionSearchState mss) {
		super(row, col);
		owner = mss;
		tokens = owner.refBuffer.select(refIdx);
		if (width == -1) {
			// The low three bits give 0 to 7, so column 13 gives a width of 5.
			this.width = col & 7;
		}
		else {
			this.width = width;
		}
		if (height == -1) {
			this.height = row & 7;
		}
		else {
			this.height = height;
		}
	}

	final void predictBlock() {
		owner.evaluateSubpel(tokens, width, height, posX, posY);
	}

}
