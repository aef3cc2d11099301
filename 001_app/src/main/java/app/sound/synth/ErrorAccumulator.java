/*
 * Block cost as the sum of subclass pixel costs, divided by the subclass table size with rounding.
 */
package app.sound.synth;

abstract class ErrorAccumulator extends CostBase {

	private int shift;
	private int rounding;

	ErrorAccumulator(final int spatialTableSize) {
		super(spatialTableSize);
		this.rounding = this.tableSize(spatialTableSize) >> 1;
		// For a table size of 64, rounding is 32 and shift is 6, so cost returns (sum + 32) >> 6.
		shift = Integer.numberOfTrailingZeros(rounding) + 1;
	}

	@Override
	protected final short cost(final PixelBlock a, final PixelBlock b) {
		int sum = 0;
		for (int i = 0; i < blockSize; i++) {
			sum += this.pixelCost(a, b, i);
		}
		return (short) (sum + this.rounding >> this.shift);
	}

	protected abstract int pixelCost(final PixelBlock a, final PixelBlock b, final int i);

	protected abstract int tableSize(final int spatialTableSize);

}
