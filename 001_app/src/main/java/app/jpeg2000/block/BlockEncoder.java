/*
 * Runs EBCOT tier-1 coding over the integer coefficients of one code block. encode() sizes
 * per-sample arrays to the block, copies magnitudes and signs out of the band's array, and counts
 * bit-planes from the largest magnitude. It then walks the planes from the top down: the top plane
 * gets only a cleanup pass, and each later plane gets significance, refinement and cleanup in that
 * order. The passes share the significant marks, the neighbourState bytes that setSignificant
 * updates, the visitFlags bits and the current plane read by bit(), so they must run in that
 * order.
 */
package app.jpeg2000.block;

import org.jpedal.decode.ObjectReader;

/**
 * EBCOT tier-1 encoder of one code block: codes the quantised coefficients of the block, held
 * in the band's stepSizes, bit-plane by bit-plane in significance, refinement and cleanup passes
 * through the MQ coder. It mirrors BitPlaneDecoder, context for context. Sets the block's
 * zero bit-planes, pass count and coded bytes.
 */
public final class BlockEncoder {

    private final ObjectReader codec;
    private final TileBand band;
    private final CodeBlock block;

    private int width;
    private int height;
    private int[] magnitude;
    private byte[] sign;
    private byte[] significant;
    /**
     * Per sample, in the layout ContextTables indexes: bits 0-1 count significant horizontal
     * neighbours, bits 2-3 vertical ones, bits 4-6 diagonal ones, and bit 7 marks the sample
     * itself as significant; tables are indexed with & 0xFF because bit 7 makes the byte negative.
     */
    private byte[] neighbourState;
    /**
     * Bit 0 marks a sample already coded in this plane's significance or refinement pass; bit 1
     * marks a newly significant sample still waiting for its first refinement.
     */
    private byte[] visitFlags;
    private byte[] contextTable;
    private ArithmeticEncoder coder;
    private int plane;

    public BlockEncoder(final ObjectReader codec, final TileBand band, final CodeBlock block) {
        this.codec = codec;
        this.band = band;
        this.block = block;
    }

    public void encode() {
        width = block.tbx1 - block.tbx0;
        height = block.tby1 - block.tby0;
        final int total = width * height;
        magnitude = new int[total];
        sign = new byte[total];
        significant = new byte[total];
        neighbourState = new byte[total];
        visitFlags = new byte[total];
        contextTable = band.type == 3 ? ContextTables.forType3 : band.type == 2 ? ContextTables.forType2 : ContextTables.forDefault;

        final int bandWidth = band.maxX - band.minX;
        int max = 0;
        for (int y = 0, i = 0; y < height; y++) {
            // Start of block row y in the band's row-major array; e.g. band origin (0,0), band
            // width 64, block at (32,16), y=1 gives 17*64+32 = 1120.
            final int row = (block.tby0 - band.minY + y) * bandWidth + block.tbx0 - band.minX;
            for (int x = 0; x < width; x++, i++) {
                final int value = (int) band.stepSizes[row + x];
                magnitude[i] = Math.abs(value);
                sign[i] = (byte) (value < 0 ? 1 : 0);
                max = Math.max(max, magnitude[i]);
            }
        }

        // an empty block still gets one cleanup pass, as every block is included in the packet
        final int planes = Math.max(1, 32 - Integer.numberOfLeadingZeros(max));
        final int magnitudeBits = codec.colorSpace.guardBits + band.precision - 1;
        // E.g. 2 guard bits and precision 8 give 9 magnitude bits; with 3 coded planes this
        // records 6 zero planes.
        block.zeroBitPlanes = Math.max(0, magnitudeBits - planes);

        coder = new ArithmeticEncoder();
        coder.reset();
        for (plane = planes - 1; plane >= 0; plane--) {
            // Nothing is significant before the top plane, so the significance and refinement
            // passes would code nothing there.
            if (plane < planes - 1) {
                significancePass();
                refinementPass();
            }
            cleanupPass();
        }
        // One cleanup pass on the top plane plus three passes per later plane: 3 planes give 1 +
        // 3*2 = 7.
        block.coder.category = (byte) (3 * planes - 2);
        block.coder.encoded = coder.flush();
    }

    private int bit(final int idx) {
        return magnitude[idx] >> plane & 1;
    }

    /**
     * The sign is coded before this sample is marked, so its context sees only the neighbours. The
     * sample then adds +1 to its horizontal neighbours, +4 to its vertical ones and +16 to its
     * diagonal ones, with hasLeft and hasRight keeping the updates from wrapping into the next
     * row.
     */
    private void setSignificant(final int row, final int col, final int idx) {
        encodeSign(row, col, idx);
        significant[idx] = 1;
        final boolean hasLeft = col > 0;
        final boolean hasRight = col + 1 < width;
        if (row > 0) {
            addNeighbour(idx - width, hasLeft, hasRight, 4);
        }
        if (row + 1 < height) {
            addNeighbour(idx + width, hasLeft, hasRight, 4);
        }
        if (hasLeft) {
            neighbourState[idx - 1] += 1;
        }
        if (hasRight) {
            neighbourState[idx + 1] += 1;
        }
        neighbourState[idx] |= (byte) 128;
        visitFlags[idx] |= 2;
    }

    private void addNeighbour(final int idx, final boolean hasLeft, final boolean hasRight, final int vertical) {
        if (hasLeft) {
            neighbourState[idx - 1] += 16;
        }
        if (hasRight) {
            neighbourState[idx + 1] += 16;
        }
        neighbourState[idx] += vertical;
    }

    /** sign context of BitPlaneDecoder.decodeSignBit: 9 + contribution, the sign flipped when it is negative */
    private void encodeSign(final int row, final int col, final int idx) {
        // h is three times the horizontal contribution, and each contribution is -1, 0 or 1, so v
        // lies in -4..4 and the context in 9..13. E.g. only a negative left neighbour gives v =
        // -3, so context 12 codes the flipped sign.
        final int h = 3 * contribution(col > 0 && significant[idx - 1] != 0 ? idx - 1 : -1,
                col + 1 < width && significant[idx + 1] != 0 ? idx + 1 : -1);
        final int v = contribution(row > 0 && significant[idx - width] != 0 ? idx - width : -1,
                row + 1 < height && significant[idx + width] != 0 ? idx + width : -1) + h;
        if (v >= 0) {
            coder.encodeBit(9 + v, sign[idx]);
        } else {
            coder.encodeBit(9 - v, sign[idx] ^ 1);
        }
    }

    private int contribution(final int first, final int second) {
        if (first < 0 && second < 0) {
            return 0;
        }
        // -1 means absent or not significant. A lone neighbour is counted twice, so its sign alone
        // gives +1 (positive) or -1 (negative), while two neighbours of opposite sign cancel to 0.
        final int a = first < 0 ? sign[second] : sign[first];
        final int b = second < 0 ? sign[first] : sign[second];
        return 1 - a - b;
    }

    private void significancePass() {
        for (int stripeY = 0; stripeY < height; stripeY += 4) {
            for (int col = 0; col < width; col++) {
                int idx = stripeY * width + col;
                for (int k = 0, row = stripeY; k < 4 && row < height; k++, row++, idx += width) {
                    // Clearing bit 0 here starts each plane fresh; this pass runs before the
                    // others in every plane after the top.
                    visitFlags[idx] &= (byte) -2;
                    // Samples with no significant neighbour are left for the cleanup pass.
                    if (significant[idx] != 0 || neighbourState[idx] == 0) {
                        continue;
                    }
                    final int b = bit(idx);
                    coder.encodeBit(contextTable[neighbourState[idx] & 0xFF], b);
                    if (b != 0) {
                        setSignificant(row, col, idx);
                    }
                    visitFlags[idx] |= 1;
                }
            }
        }
    }

    private void refinementPass() {
        for (int stripeY = 0; stripeY < height; stripeY += 4) {
            for (int col = 0; col < width; col++) {
                int idx = stripeY * width + col;
                for (int k = 0, row = stripeY; k < 4 && row < height; k++, row++, idx += width) {
                    // Bit 0 skips samples that only became significant in this plane's
                    // significance pass.
                    if (significant[idx] == 0 || (visitFlags[idx] & 1) != 0) {
                        continue;
                    }
                    final int cx;
                    if ((visitFlags[idx] & 2) != 0) {
                        visitFlags[idx] ^= 2;
                        // The first refinement uses 15 with no significant neighbour and 14
                        // otherwise. Clearing bit 1 sends every later refinement to context 16.
                        cx = (neighbourState[idx] & 0x7F) == 0 ? 15 : 14;
                    } else {
                        cx = 16;
                    }
                    coder.encodeBit(cx, bit(idx));
                    visitFlags[idx] |= 1;
                }
            }
        }
    }

    /** the encoder's context 18 starts as the uniform context and 17 as the run-length one */
    private void cleanupPass() {
        for (int startRow = 0; startRow < height; startRow += 4) {
            final int endRow = Math.min(startRow + 4, height);
            for (int col = 0, idx = startRow * width; col < width; col++, idx++) {
                int r = startRow;
                int p = idx;
                // Only a full four-row stripe column can be run-coded, so the last partial stripe
                // is always coded sample by sample.
                if (startRow + 3 < height && runEligible(idx)) {
                    int first = 0;
                    while (first < 4 && bit(idx + first * width) == 0) {
                        first++;
                    }
                    if (first == 4) {
                        coder.encodeBit(17, 0);
                        continue;
                    }
                    coder.encodeBit(17, 1);
                    // The row of the first 1-bit goes out as two bits, high bit first. E.g. bits
                    // 0,0,1 give first=2, coded as 1 then 0. That bit is implied, so only its sign
                    // is coded.
                    coder.encodeBit(18, first >> 1);
                    coder.encodeBit(18, first & 1);
                    r = startRow + first;
                    p = idx + first * width;
                    setSignificant(r, col, p);
                    r++;
                    p += width;
                }
                for (; r < endRow; r++, p += width) {
                    // Skips significant samples and those already coded in this plane's
                    // significance pass.
                    if (significant[p] == 0 && (visitFlags[p] & 1) == 0) {
                        final int b = bit(p);
                        coder.encodeBit(contextTable[neighbourState[p] & 0xFF], b);
                        if (b != 0) {
                            setSignificant(r, col, p);
                        }
                    }
                }
            }
        }
    }

    /**
     * Requires all four samples to have no visit flags and a neighbour byte of zero, meaning none
     * is significant, none has a significant neighbour and none was coded in this plane.
     */
    private boolean runEligible(final int idx) {
        for (int k = 0; k < 4; k++) {
            final int i = idx + k * width;
            if (visitFlags[i] != 0 || neighbourState[i] != 0) {
                return false;
            }
        }
        return true;
    }
}
