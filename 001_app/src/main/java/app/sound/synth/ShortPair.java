/*
 * Mutable pair of shorts, posX and posY; int arguments are truncated to 16 bits.
 */
package app.sound.synth;

class ShortPair {
	short posX, posY;

	ShortPair() {
		posX = 0;
		posY = 0;
	}

	/**
	 * The first argument goes to posX.
	 */
	ShortPair(final short row, final short col) {
		posX = row;
		posY = col;
	}

	ShortPair(final int row, final int col) {
		posX = (short) row;
		posY = (short) col;
	}

	final void copyFrom(final ShortPair vector) {
		// Copying from null resets to zero.
		if (vector == null) {
			clear();
			return;
		}
		posX = vector.posX;
		posY = vector.posY;
	}

	final void clear() {
		posX = 0;
		posY = 0;
	}

	/**
	 * Returns a new pair scaled by 8, so (3, -2) becomes (24, -16); results past 16 bits wrap.
	 */
	final ShortPair toPixels() {
		return new ShortPair((short) (posX << 3), (short) (posY << 3));
	}
}
