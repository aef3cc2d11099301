package app.image.decode;

import app.image.core.jpeg.ImageDecoder;
import java.util.List;
import org.jpedal.font.image.jpeg.DctBlock;

/**
 * ScanDecoder decodes a scan containing Huffman coded data into DCT blocks.
 * Supports both sequential (baseline) and progressive DCT decoding.
 */
public class ScanDecoder {
	private final byte[] data; // raw JPEG byte data
	private int position; // current position in the raw byte data
	private long bitBuffer; // bit buffer for reading Huffman codes
	private int bitCount; // number of bits in bitBuffer
	private long consumed; // bits consumed since the last restart position

	/** state of the progressive AC refinement */
	int scanState;

	/** successive approximation bit shift */
	int bitShift;

	/** spectral selection start index */
	int spectralStart;

	/** spectral selection end index */
	int spectralEnd;

	/** number of MCUs per row */
	private int blocksPerRow;

	/** state vars for EOB run length processing */
	int eobRun;

	/** pending coefficient value for the refinement scan */
	int pendingValue;

	/**
	 * create the ScanDecoder with the given data buffer where the Huffman coded
	 * data is (after SOS marker has been parsed).
	 * 
	 * @param data
	 *            the byte data per the class description
	 */
	public ScanDecoder(final byte[] data) {
		// The array is kept by reference, not copied; all positions index into it.
		this.data = data;
	}

	/**
	 * decodes one scan (all components) into MCU blocks.
	 * 
	 * @param position
	 *            start position of scan data in the buffer
	 * @param info
	 *            the current scan information
	 * @param blocks
	 *            the list of DCT blocks to populate
	 * @param restartInterval
	 *            restart interval (0 = none)
	 * @param spectralStart
	 *            spectral selection start ('from')
	 * @param spectralEnd
	 *            spectral selection end ('to')
	 * @param successiveHigh
	 *            successive approximation high bit
	 * @param successiveLow
	 *            successive approximation low bit
	 * @return position after the scan data
	 */
	public final int decodeScan(int position, final org.jpedal.j.JpegFrame info, final List blocks, final int restartInterval, final int spectralStart,
			final int spectralEnd, final int successiveHigh, final int successiveLow) {
		this.blocksPerRow = info.mcusPerLine;
		this.position = position;
		this.bitShift = successiveLow;
		this.spectralStart = spectralStart;
		this.spectralEnd = spectralEnd;

		int restartPos = position;

		// consumed counts the bits used since restartPos. Because fillBits reads ahead, it is the
		// only exact measure of the read position.
		consumed = 0;
		bitBuffer = 0;
		bitCount = 0;

		final int componentCount = blocks.size();
		int totalMcus;
		int startBlock = 0;

		// decide decoding mode
		final int mode;
		// spectralStart 0 selects a DC scan. successiveHigh 0 selects a first pass; any other
		// value selects a refinement that adds one bit.
		if (info.progressive) {
			if (spectralStart == 0) {
				mode = (successiveHigh == 0) ? MODE_DC_FIRST : MODE_DC_REFINE;
			} else {
				mode = (successiveHigh == 0) ? MODE_AC_FIRST : MODE_AC_REFINE;
			}
		} else {
			mode = MODE_SEQUENTIAL;
		}

		// iterate through MCUs
		if (componentCount == 1) { // non interleaved, make sure we count MCU's we
			// have
			totalMcus = ((DctBlock) blocks.get(0)).blocksPerLine * ((DctBlock) blocks.get(0)).blocksPerColumn;
		} else {
			// Interleaved scans count whole MCUs. A single-component scan counts that component's
			// blocks, each of which is its own MCU.
			totalMcus = blocksPerRow * info.mcusPerColumn;
		}

		while (startBlock < totalMcus) {

			// Without restarts the whole scan is one interval; otherwise the last interval can be
			// shorter. 10 MCUs with interval 4 give intervals of 4, 4 and 2.
			int mcusInInterval = totalMcus;
			if (restartInterval != 0)
				mcusInInterval = Math.min(totalMcus - startBlock, restartInterval);

			// reset DC predictors at the start of each restart interval
			for (int k = 0; k < componentCount; k++)
				((DctBlock) blocks.get(k)).dcPredictor = 0;

			// decode block, non-interleaved
			// means every block is an MCU.
			eobRun = 0;
			if (componentCount == 1) {
				final DctBlock b;

				b = (DctBlock) blocks.get(0);

				for (int blockNumber = 0; blockNumber < mcusInInterval; blockNumber++, startBlock++) {
					// The block number is split into row and column using the component's own
					// blocksPerLine, not the MCU row width.
					decodeBlock(b, offsetOf(b, startBlock / b.blocksPerLine, startBlock % b.blocksPerLine), mode);
				}

			} else { // handle single block and each component of MCU if interleaved
				for (int mcu = 0; mcu < mcusInInterval; mcu++, startBlock++) {

					// process MCU , need to handle MCU blocks per component(1 or more)
					for (int compIndex = 0; compIndex < componentCount; compIndex++) {
						final DctBlock b = (DctBlock) blocks.get(compIndex);

						final int noCols = b.hSamples;
						final int noRows = b.vSamples;

						for (int rowMCU = 0; rowMCU < noRows; rowMCU++) {
							for (int rowCol = 0; rowCol < noCols; rowCol++) {
										// Each MCU covers vSamples x hSamples blocks per
										// component. With h=2, v=2, MCU row 1, col 3 covers block
										// rows 2-3 and columns 6-7.
										final int mcuRow = startBlock / blocksPerRow;
										final int mcuCol = startBlock % blocksPerRow;
										decodeBlock(b, offsetOf(b, mcuRow * b.vSamples + rowMCU, mcuCol * b.hSamples + rowCol),mode);
									
							}
						}

					}
				}
			}

			// no room left for a marker
			if (this.position + 2 >= data.length)
				break;

			// recompute the position from the restart position and the bits consumed,
			// where a stuffed 0xFF 0x00 pair counts as one byte
			int skipPos = restartPos;
			// fillBits can read up to 4 bytes ahead, so position is rebuilt from consumed instead.
			// Partial bytes round up: 13 bits skip 2 bytes.
			for (long alignment = consumed; alignment > 0 && skipPos < data.length; alignment -= 8) {
				final int b = data[skipPos++] & 0xFF;
				if (b == 0xFF && skipPos < data.length)
					skipPos++;
			}
			this.position = skipPos;
			// Read-ahead bits are discarded so that the next interval starts byte-aligned after
			// the marker.
			bitBuffer = 0;
			bitCount = 0;

			// locate the next marker, searching forward if none is at the current position
			final int[] stuff = { 0, this.position };

			final byte[] b = data;

			int ii = stuff[1];
			int pp = ((b[ii] & 0xFF) << 8) | (b[ii + 1] & 0xFF);

			// Only words in the range 0xFFC0..0xFFFE count as markers.
			if (pp < 0xFFC0 || pp > 0xFFFE) {
				while (true) {
					if (pp >= 0xFFC0 && pp <= 0xFFFE) {
						stuff[0] = pp;
						stuff[1] = ii;
						break;
					}
					ii++;
					// When the last byte pair is reached, stuff[0] stays 0 and the method returns
					// at that point.
					if (ii >= b.length - 1) {
						stuff[1] = ii;
						break;
					}
					pp = ((b[ii] & 0xFF) << 8) | (b[ii + 1] & 0xFF);
				}
			} else {
				stuff[0] = pp;
			}

			final int rstMarker = stuff[0];

			this.position = stuff[1];
			// A value of 0 here means the search ran out of data without finding a marker.
			if (rstMarker <= 0xFF00)
				return this.position;
			// only RST0..RST7 continue the scan
			if (rstMarker < 0xFFD0 || rstMarker > 0xFFD7)
				break;
			// Skips the two marker bytes; the next interval's bits start right after them.
			this.position = this.position + 2;
			restartPos = this.position;

			// reset for next interval
			consumed = 0;
		}

		return this.position;
	}

	// ------------------------------------------------------------------
	// Huffman decoding helpers
	// ------------------------------------------------------------------

	/**
	 * Reads and decodes the next Huffman symbol from the bitstream using the given
	 * Huffman tree. Builds the lookup table lazily.
	 * 
	 * @return the decoded Huffman symbol
	 */
	final int readSymbol(final HuffmanNode huffmanNode) {

		// build cache for codes of up to 9 bits
		int[] table = huffmanNode.table;
		// Each of the 512 entries walks the tree using the index bits, most significant first. An
		// entry holds symbol << 8 | code length, or -1 when no code of 9 bits or fewer fits. If
		// symbol 5 has code 10, all 128 indices 10xxxxxxx hold 1282.
		if (table == null) {
			final int bits = 9;
			table = new int[1 << bits];
			for (int i = 0; i < table.length; i++) {
				HuffmanNode node = huffmanNode;
				int len = 0, sym = -1;
				while (len < bits) {
					// Takes bit number len of the index, counting down from bit 8.
					int b = (i >>> (8 - len)) & 1;
					if (node.children[b] == null)
						break;
					node = node.children[b];
					len++;
					if (node.leaf) {
						sym = (node.value << 8) | len;
						break;
					}
				}
				table[i] = sym;
			}
			// The table is cached on the node, so it is built once per tree and shared by every
			// decoder that uses that tree.
			huffmanNode.table = table;
		}

		// fill required bits
		fillBits(9);

		// lookup from the 9-bit table
		final int lookUp;
		// When fewer than 9 bits remain at the end of data, the missing low bits are read as
		// zeros.
		if (bitCount >= 9)
			lookUp = (int) (bitBuffer >>> (bitCount - 9)) & 0x1FF;
		else
			lookUp = (int) (bitBuffer << (9 - bitCount)) & 0x1FF;

		int place = table[lookUp];
		// A table hit uses up only the code's own length; the rest of the lookup bits stay in the
		// buffer.
		if (place >= 0) {
			int codeLen = place & 0xFF;
			bitCount -= codeLen;
			consumed += codeLen;
			return place >>> 8;
		}

		// fallback: traverse tree for codes longer than 9 bits
		HuffmanNode node = huffmanNode;
		// Nothing was consumed on a table miss, so the walk restarts at the root and reads one bit
		// at a time.
		while (true) {
			final int bit = readBit();
			node = node.children[bit];
			if (node.leaf)
				return node.value;
		}

	}

	/**
	 * Reads a single bit from the bitstream.
	 * 
	 * @return the next bit (0 or 1)
	 */
	final int readBit() {
		fillBits(1);
		bitCount -= 1;
		consumed += 1;
		return (int) (bitBuffer >>> bitCount) & 1;
	}

	/**
	 * Fills the bit buffer with enough bits for the next read. Reads 4 bytes
	 * at a time (32 bits) when none of them is 0xFF, falling back to single-byte
	 * reads otherwise.
	 * 
	 * @param needed
	 *            the number of bits needed
	 */
	private void fillBits(final int needed) {
		while (bitCount < needed && position < data.length) {
			// quick 4-byte read when no 0xFF byte is among them
			if (position + 4 <= data.length) {
				final int old = ((data[position] & 0xFF) << 24) | ((data[position + 1] & 0xFF) << 16)
						| ((data[position + 2] & 0xFF) << 8) | (data[position + 3] & 0xFF);
				// (~x - 0x01010101) & x & 0x80808080 is the zero-byte test applied to ~x, so it is
				// nonzero exactly when some byte of x is 0xFF.
				if ((~old - 16843009 & old & 0x80808080) == 0) {
					// Reads happen only while bitCount < needed, so the buffer never holds more
					// than needed + 32 pending bits. That stays within the long for needed up to
					// 32.
					bitBuffer = (bitBuffer << 32) | (old & 4294967295L);
					bitCount += 32;
					position += 4;
					continue;
				}
			}
			// fallback: single byte, skipping the byte after 0xFF
			int b = data[position++] & 0xFF;
			// The byte after 0xFF is dropped unread, on the assumption that it is the stuffed
			// 0x00.
			if (b == 0xFF && position < data.length) {
				position++;
			}
			bitBuffer = (bitBuffer << 8) | b;
			bitCount += 8;
		}
	}

	/**
	 *
	 * read n bits from byte data
	 * 
	 * @param n
	 *            the number to bits to read
	 * @return an entry for the Huffman table
	 */
	final int readBits(final int n) {
		if (n == 0)
			return 0;

		// fill all required bits
		fillBits(n);

		// and read from buffer
		bitCount -= n;
		consumed += n;
		// n 0 returns early without reading. The mask is valid for n from 1 to 31.
		return (int) (bitBuffer >>> bitCount) & ((1 << n) - 1);
	}

	/**
	 * Reads a signed value of the given bit size per the JPEG spec.
	 * 
	 * @param size
	 *            the number of bits
	 * @return the signed value
	 */
	final int readSignedBits(final int size) {
		if (size == 1)
			return (readBit() == 1) ? 1 : -1;
		final int ii;

		ii = readBits(size);

		// Values below 2^(size-1) are negative. With size 3, reads of 0..3 give -7..-4, and 4..7
		// stay as they are.
		return (ii >= 1 << (size - 1)) ? ii : ii + (-1 << size) + 1;
	}

	/**
	 * decodes a block for the given component and MCU block position according to
	 * the current scan mode.
	 * 
	 * @param block
	 *            the DCT block
	 * @param offset
	 *            the MCU position in the block array
	 * @param mode
	 *            the decoding mode for current scan
	 */
	void decodeBlock(final DctBlock block, final int offset, final int mode) {

		switch (mode) {
		case MODE_SEQUENTIAL:
			// sequential (baseline) processing

			final int length;
			// read category and mantissa
			length = readSymbol(block.dcTable);
			// Category 0 means a zero difference and reads no extra bits.
			final int delta = (length == 0) ? 0 : readSignedBits(length);

			// update DC predictor and convert to signed 16-bit
			block.dcPredictor += delta;
			// The predictor is an int; the stored coefficient is truncated to 16 bits.
			block.data[offset] = (short) block.dcPredictor;

			// decode 63 AC coefficients in zigzag order
			for (int cc = 1; cc < 64;) {

				final int ac;
				ac = readSymbol(block.acTable);

				final int bits = ac & 0x0F; // Number of bits for AC coefficient value
				final int zeroCount = ac >> 4; // Number of leading zeros before this AC coefficient

				if (bits == 0) {
					if (zeroCount < 15)
						break; // found EOB (End of Block)
					// Size 0 with run 15 is ZRL, meaning 16 zeros; a size 0 with any shorter run
					// is end-of-block.
					cc += 16; // skip over 16 zeros
				} else {
					// Coefficients that are skipped keep whatever the block array already held;
					// nothing is cleared here.
					cc += zeroCount;
					if (cc > 63)
						break; // run extends past the last coefficient
					// Maps zigzag position cc to the natural 8x8 index, which is added to offset.
					final byte xx = ImageDecoder.ZIGZAG_ORDER[cc];
					block.data[offset + xx] = (short) (readSignedBits(bits));
					cc++;
				}

			}

			break;
		case MODE_DC_FIRST:
			// DC coefficients (first pass)

			final int bitCount;
			bitCount = readSymbol(block.dcTable);
			// The first DC pass stores the value shifted left by bitShift; later refinement scans
			// fill in the lower bits.
			final int deltaSS = ((bitCount == 0) ? 0 : readSignedBits(bitCount)) << bitShift;
			block.dcPredictor += deltaSS;
			block.data[offset] = (short) block.dcPredictor;

			break;
		case MODE_DC_REFINE:
			// DC coefficients (refinement): one more bit
			block.data[offset] |= readBit() << bitShift;
			break;
		case MODE_AC_FIRST:
			// AC coefficients (first pass)
			if (eobRun > 0) {
				eobRun--;
				return;
			}
			final int base = offset;
			for (int k = spectralStart, l = spectralEnd; k <= l;) {

				final int acGetAc;
				acGetAc = readSymbol(block.acTable);

				final int sizeAc = acGetAc & 0x0F;
				final int runLength = acGetAc >> 4;

				if (sizeAc == 0) {
					if (runLength < 15) { // EOB
						// The run is 2^r plus the next r bits, minus this block: r=2 with bits 01
						// gives 4+1-1 = 4 more blocks to skip.
						this.eobRun = readBits(runLength) + (1 << runLength) - 1;
						break;
					}
					k += 16; // ZRL run
				} else {
					k += runLength; // advance past run of zeros
					if (k > 63)
						break; // run extends past the last coefficient
					final byte xxAc = ImageDecoder.ZIGZAG_ORDER[k];
					final int receive = readSignedBits(sizeAc);
					// The value is scaled by 2^bitShift: -3 with bitShift 1 stores -6.
					block.data[base + xxAc] = (short) (receive * (1 << bitShift));
					k++;
				}

			}
			break;
		case MODE_AC_REFINE:
			final int base2 = offset;
			// AC coefficients (successive approximation)
			int zrl = 0;
			// scanState and eobRun are fields, so a run that spans blocks carries over into the
			// next call.
			for (int k = spectralStart, l = spectralEnd; k <= l;) {
				final byte xx = ImageDecoder.ZIGZAG_ORDER[k];

				// decode according to current state
				switch (scanState) {
				case ST_AC_INITIAL: {

					final int getJV4;
					getJV4 = readSymbol(block.acTable);

					final int rlV4 = getJV4 & 0x0F;
					zrl = getJV4 >> 4; // zero run length

					if (rlV4 == 0) {
						if (zrl < 15) { // EOB
							// Unlike the first pass, this run includes the current block and so is
							// not reduced by 1; the decrement at the end of the block counts it.
							// r=0 gives 1.
							eobRun = readBits(zrl) + (1 << zrl); // set eob run for refinement
							scanState = ST_AC_EOB_RUN;
						} else {
							// While the 16 zeros are skipped, nonzero coefficients between them
							// still get correction bits.
							zrl = 16; // ZRL: skip 16 zeros
							scanState = ST_AC_ZRL;
						}
					} else {
						pendingValue = readSignedBits(rlV4); // read sign bit
						scanState = (zrl != 0) ? ST_AC_SAVE_ZEROS : ST_AC_CORR_BITS;
					}
					// the same coefficient is processed again in the new state
					continue;
				}
				case ST_AC_ZRL:
				case ST_AC_SAVE_ZEROS:
					// Coefficients that are already nonzero take a correction bit and do not count
					// toward the zero run.
					if (block.data[base2 + xx] != 0) {
						final int bit;
						bit = readBit();
						// The correction moves the value away from zero by 2^bitShift when the bit
						// is 1. With bitShift 0, 6 becomes 7 and -6 becomes -7.
						block.data[base2 + xx] += (block.data[base2 + xx] > 0 ? bit : -bit) << bitShift;
					} else { // zero coefficient
						if (--zrl == 0) {
							// Once the run's zeros are passed, SAVE_ZEROS places the pending value
							// at the next zero, while ZRL goes back to reading symbols.
							scanState = (scanState == ST_AC_SAVE_ZEROS) ? ST_AC_CORR_BITS : ST_AC_INITIAL;
						}
					}
					break;
				case ST_AC_CORR_BITS:
					if (block.data[base2 + xx] != 0) { // existing coefficient: refine
						final int bit;
						bit = readBit();
						block.data[base2 + xx] += (block.data[base2 + xx] > 0 ? bit : -bit) << bitShift;
					} else { // zero coefficient
						// The new coefficient takes the pending value scaled by 2^bitShift.
						block.data[base2 + xx] = (short) (pendingValue << bitShift);
						scanState = ST_AC_INITIAL;
					}
					break;
				case ST_AC_EOB_RUN: // EOB run: do refinement on existing coefficients
					if (block.data[base2 + xx] != 0) {
						final int bit;
						bit = readBit();
						block.data[base2 + xx] += (block.data[base2 + xx] > 0 ? bit : -bit) << bitShift;
					}
					break;
				}
				k++;
			}

			// The run counts this block as well; the state goes back to reading symbols when the
			// run's last block ends.
			if (scanState == ST_AC_EOB_RUN && --eobRun == 0)
				scanState = ST_AC_INITIAL;
			break;
		}

	}

	/** decoding modes */
	final static int MODE_SEQUENTIAL = 4;
	final static int MODE_DC_FIRST = 0;
	final static int MODE_DC_REFINE = 1;
	final static int MODE_AC_FIRST = 2;
	final static int MODE_AC_REFINE = 3;

	/** approx states */
	final static int ST_AC_INITIAL = 0;
	final static int ST_AC_ZRL = 1;
	final static int ST_AC_SAVE_ZEROS = 2;
	final static int ST_AC_CORR_BITS = 3;
	final static int ST_AC_EOB_RUN = 4;

	/**
	 * Get the offset of the start of a block (64 values) in the coefficient
	 * array; each row holds one block more than the block's width.
	 * 
	 * @param block
	 *            the block
	 * @param row
	 *            block row
	 * @param col
	 *            block col
	 * @return the offset
	 */
	public static int offsetOf(final DctBlock block, final int row, final int col) {
		// With blocksPerLine 4 the row stride is 5 blocks, so row 1, col 0 starts at 64 * 5 = 320.
		return 64 * ((block.blocksPerLine + 1) * row + col);
	}

}
