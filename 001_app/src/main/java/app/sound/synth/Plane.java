/*
 * Holds a width, a height and a two-dimensional byte array, with sizes shifted by ShiftTable.
 */
package app.sound.synth;

final class Plane {

	private final int width;
	private final int height;
	private final byte[][] planeData;

	/**
	 * The first argument becomes the width and the second the height.
	 */
	Plane(final int rxStart, final int rxEnd, final byte[][] dataVec) {
		this.width = rxStart;
		this.height = rxEnd;
		this.planeData = dataVec;
	}

	final int getWidth() {
		return this.width;
	}

	final int getHeight() {
		return this.height;
	}

	final byte[][] getPlaneData() {
		return this.planeData;
	}

	// always uses the shift at position 1
	final int scaledWidth(final int index) {
		return this.width >> ShiftTable.widthShift[1];
	}

	// always uses the shift at position 1
	final int scaledHeight(final int index) {
		return this.height >> ShiftTable.heightShift[1];
	}

}
