package org.jpedal.dct;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A stream that decodes Ascii85 data.
 */
public final class Ascii85InputStream extends FilterInputStream {

	/**
	 * Powers of 85 from 85^4 down to 1. The first character of a group is the most significant
	 * digit.
	 */
	private static long[] powers = { 52200625, 614125, 7225, 85, 1 };
	
	/**
	 * Holds one decoded group of up to four bytes.
	 */
	private byte[] buffer = new byte[4] ; 
	private int bufferEnd;
	private int bufferPos;
	
	private boolean eof;


	public Ascii85InputStream(final InputStream in) { super(in); }


	@Override
	public final long skip(final long n) throws IOException {
		/* First see how much data we can skip in our buffer */
		final int overflow;
		if ((overflow = (int) (n - (this.bufferEnd - this.bufferPos))) <= 0 && n >= 0) {
			/* Enough bytes in the buffer, so just move the position */
			this.bufferPos += (int) n;
			return n;
		}

		int skipped = this.bufferEnd - this.bufferPos;
		this.bufferPos = this.bufferEnd;

		/* Then read and drop decoded bytes for the rest */
		while (skipped < n && read() != -1) { skipped++; }
		return skipped;
	}


	@Override
	public final int read() throws IOException {
		if (this.eof && this.bufferPos == this.bufferEnd) { return -1; }
		if (this.bufferPos == this.bufferEnd) { fillBuffer(); }
		if (this.bufferEnd == 0) { return -1; } // EOF
		return this.buffer[this.bufferPos++] & 0xFF;
	}
	

	@Override
	public final int read(final byte[] buf, final int off, final int len) throws IOException {
		if (this.eof && this.bufferPos == this.bufferEnd) { return -1; }
		if (len == 0) { return 0; }

		int read = 0;

		while (read < len && (!this.eof || this.bufferPos < this.bufferEnd)) {
			if (this.bufferPos == this.bufferEnd) { fillBuffer(); }
			if (this.bufferEnd == 0) { break; }
			int cnt = Math.min(this.bufferEnd - this.bufferPos, len - read);
			System.arraycopy(this.buffer, this.bufferPos, buf, off + read, cnt);
			this.bufferPos += cnt;
			read += cnt;
		}

		if (read == 0) { return -1; }
		else { return read; }
	}
	
	
	private void fillBuffer() throws IOException {

		/* Read 5 bytes. Check for stream end */
		long val = 0;
		int ch;
		int i = 0;
		boolean tilde = false;
		// Characters outside '!'..'u', other than 'z' and '~', are skipped without counting toward
		// the group.
		while (i < 5) {
			if (((ch = super.read()) == -1) || (tilde && (ch == '>'))) { // EOF
				this.eof = true;
				break;
			} else if (ch == '~') {
				tilde = true;
				/* Pads a partial group ended by "~>" so that its kept bytes round up */
				val += (ch - '!') * powers[i];
			} else {
				tilde = false;
				if (ch == 'z') {
					/* A "z" char stands for 4 zero bytes. */
					val = 0;
					i = 5;
					break;
				} else if ('!' <= ch && ch <= 'u') {
					/* Else, treat it as a normal char in the encoding */
					val += (ch - '!') * powers[i];
					i++;
				}
			}
		}

		/*
		 * Insert i-1 bytes into the stream (the first as the most
		 * significant).
		 */
		this.bufferEnd = 0;
		// A group of i characters yields i - 1 bytes. Five characters, or a "z", give 4 bytes, and
		// a final group of 3 characters gives 2.
		while (this.bufferEnd < i - 1) {
			this.buffer[this.bufferEnd] = (byte) ((val >> (8 * (3 - this.bufferEnd))) & 0xff);
			this.bufferEnd++;
		}
		this.bufferPos = 0;
	}


	@Override
	public final int available() throws IOException {
		/*
		 * Make a guess, assume 4 character-digit per 5 bytes of data in the
		 * underlying stream.
		 */
		return (this.bufferEnd - this.bufferPos) + (int) (super.available() * 0.8f);
	}


	@Override
	public final boolean markSupported() { return false; }
}
