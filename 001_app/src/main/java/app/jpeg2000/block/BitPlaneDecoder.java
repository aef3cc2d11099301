/*
 * Decodes one code block's coefficient bits plane by plane from an arithmetic decoder, using three
 * coding passes that share per-sample arrays indexed as row * width + col. Every pass walks
 * stripes of four rows, column by column down each stripe. setDecoder must supply a decoder before
 * any pass runs. Within a plane, significancePass has to come before the other two passes, because
 * it clears the bit-0 visit mark that refinementPass and cleanupPass test. Decoded signs,
 * magnitude bits and pass counts are left in the public arrays.
 */
package app.jpeg2000.block;

public final class BitPlaneDecoder {

    private final int width;
    private final int height;
    private ArithmeticDecoder decoder;
    /**
     * Maps a packed neighbourState byte to a significance context index; the constructor picks it
     * by band type 3, 2 or any other value.
     */
    private final byte[] contextTable;
    /**
     * Per-sample summary kept by updateNeighbours: +1 per significant left or right neighbour, +4
     * per upper or lower one, +16 per diagonal one, plus bit 7 once the sample itself is
     * significant. The sums top out at 2 + 8 + 64 = 74, so they never spill into bit 7.
     */
    private final byte[] neighbourState;

    public final byte[] magnitudes;
    /**
     * 0 while a sample is insignificant, 1 when it becomes significant, then each refinement bit
     * is shifted in at the bottom: bits 0 and then 1 turn 1 into 2 and then 5.
     */
    public final int[] codedFlags;
    /**
     * Bit 0 marks a sample handled by this plane's significance or refinement pass; bit 1 marks
     * one that became significant and has not yet been refined.
     */
    private final byte[] visitFlags;
    public final byte[] passCounts;
    /**
     * States for 19 contexts: 9..13 for signs, 14..16 for refinement, 17 for run positions and the
     * segmentation symbol, 18 for run mode; significance contexts come from contextTable.
     */
    private final byte[] contexts;

    /**
     * Borrows its working arrays from the reader instead of allocating them, so they must hold at
     * least width * height entries; those entries are zeroed here, wiping whatever they held.
     */
    public BitPlaneDecoder(final int width, final int height, final TileBand band, final int initialCount, final org.jpedal.decode.ObjectReader reader) {
        super();
        this.width = width;
        this.height = height;
        if (band.type == 3) {
            contextTable = ContextTables.forType3;
        }
        else if (band.type == 2) {
            contextTable = ContextTables.forType2;
        }
        else {
            contextTable = ContextTables.forDefault;
        }
        final int total = width * height;
        neighbourState = reader.dictChain;
        magnitudes = reader.dictSuffix;
        codedFlags = reader.dictPrefix;
        visitFlags = reader.dictFirst;
        passCounts = reader.dictLength;
        for (int i = 0; i < total; ++i) {
            codedFlags[i] = 0;
            neighbourState[i] = 0;
            magnitudes[i] = 0;
            visitFlags[i] = 0;
            passCounts[i] = 0;
        }
        if (initialCount != 0) {
            for (int i = 0; i < total; ++i) {
                passCounts[i] = (byte) initialCount;
            }
        }
        // initial states of the all-zero, uniform and run-length contexts
        (contexts = new byte[19])[0] = 8;
        contexts[17] = 92;
        contexts[18] = 6;
    }

    public final void setDecoder(final ArithmeticDecoder decoder) {
        this.decoder = decoder;
    }

    /**
     * Called when the sample at idx turns significant: adds its weight to each in-bounds neighbour
     * and sets its own bit 7. Example: a sample whose left and upper neighbours are significant
     * holds 1 + 4 = 5. The column checks stop a sample at a row end from touching the next row.
     */
    private void updateNeighbours(final int row, final int col, final int idx) {
        final boolean hasLeft = col > 0;
        final boolean hasRight = col + 1 < width;
        if (row > 0) {
            final int above = idx - width;
            if (hasLeft) {
                neighbourState[above - 1] = (byte) ((neighbourState[above - 1] & 0xFF) + 16);
            }
            if (hasRight) {
                neighbourState[above + 1] = (byte) ((neighbourState[above + 1] & 0xFF) + 16);
            }
            neighbourState[above] = (byte) ((neighbourState[above] & 0xFF) + 4);
        }
        if (row + 1 < height) {
            final int below = idx + width;
            if (hasLeft) {
                neighbourState[below - 1] = (byte) ((neighbourState[below - 1] & 0xFF) + 16);
            }
            if (hasRight) {
                neighbourState[below + 1] = (byte) ((neighbourState[below + 1] & 0xFF) + 16);
            }
            neighbourState[below] = (byte) ((neighbourState[below] & 0xFF) + 4);
        }
        if (hasLeft) {
            neighbourState[idx - 1] = (byte) ((neighbourState[idx - 1] & 0xFF) + 1);
        }
        if (hasRight) {
            neighbourState[idx + 1] = (byte) ((neighbourState[idx + 1] & 0xFF) + 1);
        }
        final byte[] array = neighbourState;
        final int n = idx;
        array[n] |= (byte) 128;
    }

    /**
     * Decodes a significance bit for each insignificant sample that has at least one significant
     * neighbour; a sample that turns significant updates its neighbours at once, so later samples
     * in the same pass see it.
     */
    public final void significancePass() {
        for (int stripeY = 0; stripeY < height; stripeY += 4) {
            for (int col = 0; col < width; ++col) {
                int idx = stripeY * width + col;
                for (int k = 0, row = stripeY; k < 4 && row < height; ++k, ++row, idx += width) {
                    final byte[] array = visitFlags;
                    final int n = idx;
                    // Bit 0 is cleared for every sample, skipped ones included, so this plane's
                    // later passes see only what this pass visits.
                    array[n] &= (byte) -2;
                    if (codedFlags[idx] != 0 || neighbourState[idx] == 0) {
                        continue;
                    }
                    final byte cIdx = contextTable[neighbourState[idx] & 0xFF];
                    if (decoder.decodeBit(contexts, cIdx) != 0) {
                        final int sign = decodeSignBit(row, col, idx);
                        magnitudes[idx] = (byte) sign;
                        codedFlags[idx] = 1;
                        updateNeighbours(row, col, idx);
                        final byte[] array2 = visitFlags;
                        final int n2 = idx;
                        array2[n2] |= 2;
                    }
                    // The sample is counted and marked whether the bit was 0 or 1, so cleanupPass
                    // skips it either way.
                    final byte[] array3 = passCounts;
                    final int n3 = idx;
                    ++array3[n3];
                    final byte[] array4 = visitFlags;
                    final int n4 = idx;
                    array4[n4] |= 1;
                }
            }
        }
    }

    /**
     * Each coded horizontal or vertical pair contributes +1 for sign 0 and -1 for sign 1, clamped
     * to -1..1 per direction, and the sum v + 3h spans -4..4. Non-negative sums use context 9 +
     * sum; negative ones use 9 - sum and invert the bit. Example: a left neighbour with sign 1 and
     * an upper one with sign 0 give h = -1, v = 1, sum -2, context 11 and a flipped bit.
     */
    private int decodeSignBit(final int row, final int col, final int idx) {
        final boolean hasLeft = col > 0 && codedFlags[idx - 1] != 0;
        int hContrib;
        if (col + 1 < width && codedFlags[idx + 1] != 0) {
            final int rightSign = magnitudes[idx + 1] & 0xFF;
            if (hasLeft) {
                final int leftSign = magnitudes[idx - 1] & 0xFF;
                hContrib = 1 - rightSign - leftSign;
            }
            else {
                hContrib = 1 - rightSign - rightSign;
            }
        }
        else if (hasLeft) {
            final int leftSign = magnitudes[idx - 1] & 0xFF;
            hContrib = 1 - leftSign - leftSign;
        }
        else {
            hContrib = 0;
        }
        hContrib *= 3;
        final boolean hasUp = row > 0 && codedFlags[idx - width] != 0;
        int vContrib;
        if (row + 1 < height && codedFlags[idx + width] != 0) {
            final int downSign = magnitudes[idx + width] & 0xFF;
            if (hasUp) {
                final int upSign = magnitudes[idx - width] & 0xFF;
                vContrib = 1 - downSign - upSign + hContrib;
            }
            else {
                vContrib = 1 - downSign - downSign + hContrib;
            }
        }
        else if (hasUp) {
            final int upSign = magnitudes[idx - width] & 0xFF;
            vContrib = 1 - upSign - upSign + hContrib;
        }
        else {
            vContrib = hContrib;
        }
        int sign;
        if (vContrib >= 0) {
            sign = decoder.decodeBit(contexts, 9 + vContrib);
        }
        else {
            sign = (decoder.decodeBit(contexts, 9 - vContrib) ^ 0x1);
        }
        return sign;
    }

    /**
     * Adds one magnitude bit to each sample that was significant before this plane's significance
     * pass, in the same stripe order; the last stripe is cut off at total.
     */
    public final void refinementPass() {
        final int total = width * height;
        final int stripeSize = width << 2;
        int end;
        for (int start = 0; start < total; start = end) {
            end = Math.min(total, start + stripeSize);
            for (int col = 0; col < width; ++col) {
                for (int idx = start + col; idx < end; idx += width) {
                    if (codedFlags[idx] == 0) {
                        continue;
                    }
                    if ((visitFlags[idx] & 0xFF & 0x1) != 0x0) {
                        continue;
                    }
                    int cIdx;
                    // First refinement of a sample: bit 1 is cleared so that later planes use
                    // context 16, and context 15 or 14 depends on whether any neighbour (bits
                    // 0..6) is significant.
                    if ((visitFlags[idx] & 0xFF & 0x2) != 0x0) {
                        final byte[] array = visitFlags;
                        final int n = idx;
                        array[n] ^= 2;
                        final int neighbors = neighbourState[idx] & 0xFF & 0x7F;
                        cIdx = ((neighbors == 0) ? 15 : 14);
                    }
                    else {
                        cIdx = 16;
                    }
                    final int bit = decoder.decodeBit(contexts, cIdx);
                    codedFlags[idx] = (codedFlags[idx] << 1 | bit);
                    final byte[] array2 = passCounts;
                    final int n2 = idx;
                    ++array2[n2];
                    final byte[] array3 = visitFlags;
                    final int n3 = idx;
                    array3[n3] |= 1;
                }
            }
        }
    }

    /**
     * Decodes every sample that neither earlier pass handled in this plane. A column of a full
     * four-row stripe whose samples are all unvisited and have no significant neighbours first
     * gets a run-mode bit; the remaining samples get ordinary significance decoding, even without
     * significant neighbours.
     */
    public final void cleanupPass() {
        final int rowStep = width << 1;
        final int rowStep2 = width * 3;
        final int totalQuads = (height + 3) / 4;

        for (int q = 0, startRow = 0; q < totalQuads; ++q, startRow += 4) {
            final int endRow = Math.min(startRow + 4, height);
            final int baseIdx = startRow * width;
            final boolean fullStripe = startRow + 3 < height;
            for (int col = 0, idx = baseIdx; col < width; ++col, ++idx) {
                boolean runEligible = fullStripe;
                if (runEligible) {
                    runEligible = (visitFlags[idx] == 0 && visitFlags[idx + width] == 0 && visitFlags[idx + rowStep] == 0 && visitFlags[idx + rowStep2] == 0 && neighbourState[idx] == 0 && neighbourState[idx + width] == 0 && neighbourState[idx + rowStep] == 0 && neighbourState[idx + rowStep2] == 0);
                }
                int row = startRow;
                int offset = 0;
                int p = idx;
                if (runEligible) {
                    // A zero run bit leaves all four samples insignificant, and each is still
                    // counted as coded.
                    if (decoder.decodeBit(contexts, 18) == 0) {
                        final byte[] array = passCounts;
                        final int n = idx;
                        ++array[n];
                        final byte[] array2 = passCounts;
                        final int n2 = idx + width;
                        ++array2[n2];
                        final byte[] array3 = passCounts;
                        final int n3 = idx + rowStep;
                        ++array3[n3];
                        final byte[] array4 = passCounts;
                        final int n4 = idx + rowStep2;
                        ++array4[n4];
                        continue;
                    }
                    // two uniform-context bits give the row of the first significant sample
                    offset = ((decoder.decodeBit(contexts, 17) << 1) | decoder.decodeBit(contexts, 17));
                    // Example: bits 1 then 0 give offset 2, so the third row is significant
                    // without a significance bit of its own; only its sign is decoded.
                    if (offset != 0) {
                        row = startRow + offset;
                        p += offset * width;
                    }
                    final int sign = decodeSignBit(row, col, p);
                    magnitudes[p] = (byte) sign;
                    codedFlags[p] = 1;
                    updateNeighbours(row, col, p);
                    final byte[] array5 = visitFlags;
                    final int n5 = p;
                    array5[n5] |= 2;
                    // Rows from the stripe top through the significant one are counted; p then
                    // sits one row below it, matching r once offset is incremented.
                    p = idx;
                    for (int skip = startRow; skip <= row; ++skip) {
                        final byte[] array6 = passCounts;
                        final int n6 = p;
                        ++array6[n6];
                        p += width;
                    }
                    ++offset;
                }
                int r = startRow + offset;
                while (r < endRow) {
                    if (codedFlags[p] == 0) {
                        if ((visitFlags[p] & 0xFF & 0x1) == 0x0) {
                            final int nb = neighbourState[p] & 0xFF;
                            final int cIdx = contextTable[nb];
                            if (decoder.decodeBit(contexts, cIdx) == 1) {
                                final int sign2 = decodeSignBit(r, col, p);
                                magnitudes[p] = (byte) sign2;
                                codedFlags[p] = 1;
                                updateNeighbours(r, col, p);
                                final byte[] array8 = visitFlags;
                                final int n8 = p;
                                array8[n8] |= 2;
                            }
                            final byte[] array7 = passCounts;
                            final int n7 = p;
                            ++array7[n7];
                        }
                    }
                    ++r;
                    p += width;
                }
            }
        }
    }

    /**
     * Reads four bits in context 17, most significant first, and expects binary 1010; a mismatch
     * is only logged and decoding goes on.
     */
    public final void checkSegmentationSymbol() {
        final int s3 = decoder.decodeBit(contexts, 17);
        final int s4 = decoder.decodeBit(contexts, 17);
        final int s5 = decoder.decodeBit(contexts, 17);
        final int s6 = decoder.decodeBit(contexts, 17);
        final int symbol = (s3 << 3) | (s4 << 2) | (s5 << 1) | s6;
        if (symbol != 10) {
            org.jpedal.utils.ErrorLog.log("invalid segmentation symbol found in jpeg2000");
        }
    }
}
