/*
 * Writes a box header in two passes. beginBox reserves zeroed bytes of the header's length and
 * returns the start offset. After the body is written, endBox rewinds to that offset, writes size,
 * type, the uuid payload and the version/flags word as applicable, then moves back to the end of
 * the box. type and extended must not change between the two calls.
 */
package app.image.codec2;

import image.decode.ByteStore;

final class BoxHeader {

	int type;
	private long size;

	/**
	 * Adds a 4-byte version/flags word after the type.
	 */
	boolean extended;

	/**
	 * Sixteen entries, written one byte each after the type, only when the type is uuid.
	 */
	private final int[] payload = new int[16];

	byte version;
	int flags;

	final int beginBox(final ByteStore out) {
		final int start = out.size;
		// Reserves 8 bytes, 12 when extended, plus 16 for a uuid type, so an extended uuid box
		// reserves 28.
		out.writeBytes(new byte[(extended ? 12 : 8) + (type == ('u' << 24 | 'u' << 16 | 'i' << 8 | 'd') ? payload.length : 0)]);
		return start;
	}

	final void endBox(final ByteStore out, final int start) {
		final int oldHeaderSize = (extended ? 12 : 8) + (type == ('u' << 24 | 'u' << 16 | 'i' << 8 | 'd') ? payload.length : 0);
		int newHeaderSize = 8;
		if (extended) {
			newHeaderSize += 4;
		}
		if (type == ('u' << 24 | 'u' << 16 | 'i' << 8 | 'd')) {
			newHeaderSize += payload.length;
		}
		// Both header sizes come from the same fields, so size is everything written since start;
		// an 8-byte header plus 20 body bytes gives 28.
		size = out.size - start - oldHeaderSize + newHeaderSize;
		out.size = start;
		out.writeInt((int) size);
		out.writeInt(type);
		if (type == ('u' << 24 | 'u' << 16 | 'i' << 8 | 'd')) {
			for (int k = 0; k < payload.length; k++) {
				// Only the low 8 bits of each payload int are kept.
				out.writeByte((byte) payload[k]);
			}
		}
		if (extended) {
			// Version fills the top byte and flags the low 24 bits; flags wider than 24 bits would
			// mix into the version byte.
			final int versionAndFlags = version << 24 | flags;
			out.writeInt(versionAndFlags);
		}
		out.size = start + (int) size;
	}

}
