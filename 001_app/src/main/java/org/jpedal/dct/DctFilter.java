/*
 * Decodes DCT-compressed image data and supplies the block arithmetic for such codecs.
 * transformBytes and transformStreams hand the whole encoded array to an ImageDecoder with a new
 * DctCoder and the index from the IndexedParams given to the constructor; that index is the only
 * instance state. The static part holds three inverse 8x8 DCTs that rewrite a DctBlock's
 * coefficients in place as clamped 0..255 samples, and two 4x4 transforms exposed as
 * BlockTransform constants. The cosine tables are filled once by the static initializer and read
 * only by inverseDctMatrix. Each 4x4 transform marks its reader and writer and resets them, so
 * callers step the cursors between blocks themselves.
 */
package org.jpedal.dct;

import app.sound.synth.BlockReader;
import app.sound.synth.BlockWriter;
import app.image.core.jpeg.ImageDecoder;
import app.image.codec3.Codec;
import app.image.codec3.CodecParams;
import app.image.codec3.IndexedParams;
import org.jpedal.codec.DctCoder;
import org.jpedal.font.image.jpeg.DctBlock;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.util.Map;

/**
 * DCT stream filter and the block transforms it uses.
 */
public final class DctFilter extends Codec {

    /**
     * Runs encodeBlock on two neighbouring blocks: the second starts 4 input elements and 16
     * output elements on, one 4x4 block of output. Since encodeBlock resets both cursors to their
     * marks, the moves of -4 and -16 leave reader and writer where the caller had them.
     */
    public static final BlockTransform doublePass = (reader, writer, size) -> {
        encodeBlock(reader, writer, size);
        reader.move(4);
        writer.move(16);
        encodeBlock(reader, writer, size);
        reader.move(-4);
        writer.move(-16);
    };

    /**
     * Method references that let encodeBlock and decodeBlock be passed wherever a BlockTransform
     * is expected; each call handles a single block.
     */
    public static final BlockTransform encodeStage = DctFilter::encodeBlock;
    public static final BlockTransform decodeStage = DctFilter::decodeBlock;

    /**
     * Row 0 holds 1/sqrt(8) in every column and rows 1 to 7 hold 0.5 times cos((2j+1)iπ/16), so
     * row i is a cosine sampled at j. cosTableTranspose keeps the same values with indices
     * swapped, letting inverseDctMatrix form the transposed product without swapping loop indices.
     */
    private static final double[][] cosTable = new double[8][8];
    private static final double[][] cosTableTranspose = new double[8][8];

    /**
     * Set by the constructor; its index is passed to the decoder by transformBytes.
     */
    private final IndexedParams config;

    static {
        // Initialize cos table for DCT
        for (int i = 0; i < 8; i++) {
            // Both tables are written together so they stay exact transposes of each other.
            cosTable[0][i] = 1.0 / Math.sqrt(8);
            cosTableTranspose[i][0] = cosTable[0][i];
        }

        for (int i = 1; i < 8; i++) {
            for (int j = 0; j < 8; j++) {
                // Math.sqrt(0.25) is 0.5; for i = 1, j = 0 the entry is 0.5 times cos(π/16), about
                // 0.49.
                cosTable[i][j] = Math.sqrt(0.25) * Math.cos(((2 * j + 1) * i * Math.PI) / 16.0);
                cosTableTranspose[j][i] = cosTable[i][j];
            }
        }
    }

    /**
     * The cast throws ClassCastException for any CodecParams that is not an IndexedParams, so a
     * filter is never built without an index.
     */
    public DctFilter(CodecParams params) {
        config = (IndexedParams) params;
    }

    /**
     * Inverse DCT using matrix method
     */
    public static void inverseDctMatrix(DctBlock blockData, int offset) {
        // Reads 64 row-major coefficients from data starting at offset, so data must hold at least
        // offset + 64 entries, while quant is indexed from 0 whatever the offset. The samples
        // replace the coefficients in the same 64 slots.
        short[] data = blockData.data;
        int[] quant = blockData.quant;

        // i walks the 64 slots in row-major order, so slot i is row i / 8, column i % 8.
        int i = 0;

        // Get the data values
        double[][] dataD = new double[8][8];
        for (int j = 0; j < 8; j++) {
            for (int k = 0; k < 8; k++) {
                // Dequantization happens here, in int arithmetic, before the product is widened to
                // double.
                dataD[j][k] = data[offset + i] * quant[i];
                i++;
            }
        }

        // Multiply the data with the cosTable
        double[][] values = new double[8][8];
        // First product: values is dataD times cosTable.
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 8; y++) {
                values[x][y] = 0.0;
                for (int k = 0; k < 8; k++) {
                    values[x][y] += dataD[x][k] * cosTable[k][y];
                }
            }
        }

        // Multiply the cosTableTranspose with the result
        double temp;
        // Restarting i sends each result back to the slot its coefficient came from.
        i = 0;
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 8; y++) {
                temp = 0.0;

                // Second product: cosTableTranspose times values, so the whole result is the
                // transposed table, times the dequantized block, times cosTable. For a block whose
                // only nonzero entry is a dequantized DC of 100, every value is 100 / 8 = 12.5,
                // and with the shift 140.5 rounds to 141 in every slot.
                for (int k = 0; k < 8; k++) {
                    temp += cosTableTranspose[x][k] * values[k][y];
                }

                // The level shift adds 128, so a temp of 0 gives 128. Results outside the range
                // 0 to 255 are clamped.
                temp += 128.0;

                if (temp < 0) {
                    data[offset + i] = 0;
                } else if (temp > 255) {
                    data[offset + i] = 255;
                } else {
                    // Math.round rounds halves up and returns a long; the checks above keep it
                    // within short range.
                    data[offset + i] = (short) Math.round(temp);
                }
                i++;
            }
        }
    }

    /**
     * Fixed-point inverse DCT on the short data at {@code offset}, using {@code workspace} (64 ints)
     * for the row results.
     */
    public static void inverseDctFast(DctBlock blockData, int offset, int[] workspace) {
        // Two fixed-point passes: rows go from data into workspace, then columns go from workspace
        // back into data as samples, so workspace must hold 64 ints and its earlier contents are
        // overwritten. As in inverseDctMatrix, data is read from offset and quant from 0.
        int[] quant = blockData.quant;
        short[] data = blockData.data;

        // Pass 1: process rows.

        for (int row = 0; row < 64; row += 8) {

            // pos is the row's start in data; row alone indexes quant and workspace.
            int pos = offset + row;
            short c0 = data[pos];
            short c1 = data[pos + 1];
            short c2 = data[pos + 2];
            short c3 = data[pos + 3];
            short c4 = data[pos + 4];
            short c5 = data[pos + 5];
            short c6 = data[pos + 6];
            short c7 = data[pos + 7];

            // The DC term is dequantized before the zero test because both branches need it.
            int v0 = c0 * quant[row];

            // Rows whose AC coefficients are all zero only need the DC term.
            if ((c1 | c2 | c3 | c4 | c5 | c6 | c7) == 0) {
                // The test leaves c0 out, so the DC may be anything. Scaling by 5793 and shifting
                // by 10 gives what the full path gives with its shift of 8 followed by two
                // halvings: with v0 = 100 both produce 566 in all eight slots.
                int dc = v0 * 5793 + 512 >> 10;
                workspace[row] = dc;
                workspace[row + 1] = dc;
                workspace[row + 2] = dc;
                workspace[row + 3] = dc;
                workspace[row + 4] = dc;
                workspace[row + 5] = dc;
                workspace[row + 6] = dc;
                workspace[row + 7] = dc;
            } else {
                int v1 = c1 * quant[row + 1];
                int v2 = c2 * quant[row + 2];
                int v3 = c3 * quant[row + 3];
                int v4 = c4 * quant[row + 4];
                int v5 = c5 * quant[row + 5];
                int v6 = c6 * quant[row + 6];
                int v7 = c7 * quant[row + 7];

                // Even part
                int even0 = v0 * 5793 + 128 >> 8;
                int even4 = v4 * 5793 + 128 >> 8;
                int oddDiff = 2896 * (v1 - v7) + 128 >> 8;
                int oddSum = 2896 * (v1 + v7) + 128 >> 8;
                // Unlike v1 and v7, which are multiplied by 2896 and shifted right by 8, v3 and v5
                // enter the odd part shifted left by 4.
                int odd3 = v3 << 4;
                int odd5 = v5 << 4;
                // Each "+ 1 >> 1" is a rounded halving. Subtracting even4 from the halved sum
                // yields about half the difference with no second shift: even0 = 10 and even4 = 4
                // give evenSum 7 and evenDiff 3.
                int evenSum = even0 + even4 + 1 >> 1;
                int evenDiff = evenSum - even4;
                // rot2 and rot6 rotate the v2, v6 pair with the constants 3784 and 1567, rounding
                // by adding 128 before the shift.
                int rot2 = v2 * 3784 + v6 * 1567 + 128 >> 8;
                int rot6 = v2 * 1567 - v6 * 3784 + 128 >> 8;

                // Odd part
                int oddA = oddDiff + odd5 + 1 >> 1;
                int oddADiff = oddA - odd5;
                int oddB = oddSum + odd3 + 1 >> 1;
                int oddBDiff = oddB - odd3;

                // The same halving trick combines the even terms with the rotated pair.
                int stage0 = evenSum + rot2 + 1 >> 1;
                int stage3 = stage0 - rot2;
                int stage1 = evenDiff + rot6 + 1 >> 1;
                int stage2 = stage1 - rot6;

                // Two more rotations, with the pairs 2276, 3406 and 799, 4017, each rounded by
                // adding 2048 before a shift of 12.
                int outA = oddA * 2276 + oddB * 3406 + 2048 >> 12;
                int outD = oddA * 3406 - oddB * 2276 + 2048 >> 12;
                int outB = oddBDiff * 799 + oddADiff * 4017 + 2048 >> 12;
                int outC = oddBDiff * 4017 - oddADiff * 799 + 2048 >> 12;

                // Final output stage
                workspace[row] = stage0 + outA;
                workspace[row + 7] = stage0 - outA;
                workspace[row + 1] = stage1 + outB;
                workspace[row + 6] = stage1 - outB;
                workspace[row + 2] = stage2 + outC;
                workspace[row + 5] = stage2 - outC;
                workspace[row + 3] = stage3 + outD;
                workspace[row + 4] = stage3 - outD;
            }
        }

        // Pass 2: process columns, clamping the results to 0..255.

        for (int col = 0; col < 8; col++) {
            // A column's values sit 8 apart in workspace and in data.
            int v0 = workspace[col];
            int v1 = workspace[col + 8];
            int v2 = workspace[col + 16];
            int v3 = workspace[col + 24];
            int v4 = workspace[col + 32];
            int v5 = workspace[col + 40];
            int v6 = workspace[col + 48];
            int v7 = workspace[col + 56];
            int pos = offset + col;

            if ((v1 | v2 | v3 | v4 | v5 | v6 | v7) == 0) {
                // (dc + 2056) >> 4 equals ((dc + 8) >> 4) + 128, a rounded division by 16 plus the
                // level shift; values below -2040 give 0 and values from 2024 up give 255.
                // Continuing the example, a column of 566 gives dc 200 and a sample of 141, the
                // same as inverseDctMatrix.
                int dc = v0 * 5793 + 8192 >> 14;
                short pixel = dc < -2040 ? (short) 0
                        : dc >= 2024 ? (short) 255 : (short) (dc + 2056 >> 4);
                data[pos] = pixel;
                data[pos + 8] = pixel;
                data[pos + 16] = pixel;
                data[pos + 24] = pixel;
                data[pos + 32] = pixel;
                data[pos + 40] = pixel;
                data[pos + 48] = pixel;
                data[pos + 56] = pixel;
            } else {
                // Even part
                int even0 = v0 * 5793 + 2048 >> 12;
                int even4 = v4 * 5793 + 2048 >> 12;
                int oddDiff = 2896 * (v1 - v7) + 2048 >> 12;
                int oddSum = 2896 * (v1 + v7) + 2048 >> 12;
                // Adding 4112 here puts 2056 into every output after the halvings below, so each p
                // >> 4 carries the same level shift of 128 and rounding as the shortcut.
                int evenSum = (even0 + even4 + 1 >> 1) + 4112;
                int evenDiff = evenSum - even4;
                int rot2 = v2 * 3784 + v6 * 1567 + 2048 >> 12;
                int rot6 = v2 * 1567 - v6 * 3784 + 2048 >> 12;

                // Odd part
                int oddA = oddDiff + v5 + 1 >> 1;
                int oddADiff = oddA - v5;
                int oddB = oddSum + v3 + 1 >> 1;
                int oddBDiff = oddB - v3;

                int stage0 = evenSum + rot2 + 1 >> 1;
                int stage3 = stage0 - rot2;
                int stage1 = evenDiff + rot6 + 1 >> 1;
                int stage2 = stage1 - rot6;

                int outA = oddA * 2276 + oddB * 3406 + 2048 >> 12;
                int outD = oddA * 3406 - oddB * 2276 + 2048 >> 12;
                int outB = oddBDiff * 799 + oddADiff * 4017 + 2048 >> 12;
                int outC = oddBDiff * 4017 - oddADiff * 799 + 2048 >> 12;

                int p0 = stage0 + outA;
                int p7 = stage0 - outA;
                int p1 = stage1 + outB;
                int p6 = stage1 - outB;
                int p2 = stage2 + outC;
                int p5 = stage2 - outC;
                int p3 = stage3 + outD;
                int p4 = stage3 - outD;

                // p below 16 would give a sample of 0 or less and p from 4080 up a sample of 255
                // or more, so those ranges map to 0 and 255; between them p >> 4 is 1 to 254.
                data[pos] = p0 < 16 ? (short) 0 : p0 >= 4080 ? (short) 255 : (short) (p0 >> 4);
                data[pos + 8] = p1 < 16 ? (short) 0 : p1 >= 4080 ? (short) 255 : (short) (p1 >> 4);
                data[pos + 16] = p2 < 16 ? (short) 0 : p2 >= 4080 ? (short) 255 : (short) (p2 >> 4);
                data[pos + 24] = p3 < 16 ? (short) 0 : p3 >= 4080 ? (short) 255 : (short) (p3 >> 4);
                data[pos + 32] = p4 < 16 ? (short) 0 : p4 >= 4080 ? (short) 255 : (short) (p4 >> 4);
                data[pos + 40] = p5 < 16 ? (short) 0 : p5 >= 4080 ? (short) 255 : (short) (p5 >> 4);
                data[pos + 48] = p6 < 16 ? (short) 0 : p6 >= 4080 ? (short) 255 : (short) (p6 >> 4);
                data[pos + 56] = p7 < 16 ? (short) 0 : p7 >= 4080 ? (short) 255 : (short) (p7 >> 4);
            }
        }
    }

    /**
     * Fixed-point inverse DCT on the int data of the block, in place, using {@code workspace} (64 ints)
     * for the row results. Clamped values are stored as signed bytes, so 255 becomes -1.
     */
    public static void inverseDctFastInt(DctBlock blockData, int[] workspace) {
        // Same two passes as inverseDctFast, but on intData from index 0 with no offset, and the
        // results replace the coefficients in intData.
        int[] quant = blockData.quant;
        int[] values = blockData.intData;

        // Pass 1: process rows.

        for (int row = 0; row < 64; row += 8) {
            int c0 = values[row];
            int c1 = values[row + 1];
            int c2 = values[row + 2];
            int c3 = values[row + 3];
            int c4 = values[row + 4];
            int c5 = values[row + 5];
            int c6 = values[row + 6];
            int c7 = values[row + 7];

            int v0 = c0 * quant[row];

            // Rows whose AC coefficients are all zero only need the DC term.
            if ((c1 | c2 | c3 | c4 | c5 | c6 | c7) == 0) {
                // As in inverseDctFast, 5793 with a shift of 10 matches the full path's shift of 8
                // followed by two halvings.
                int dc = v0 * 5793 + 512 >> 10;
                workspace[row] = dc;
                workspace[row + 1] = dc;
                workspace[row + 2] = dc;
                workspace[row + 3] = dc;
                workspace[row + 4] = dc;
                workspace[row + 5] = dc;
                workspace[row + 6] = dc;
                workspace[row + 7] = dc;
            } else {
                int v1 = c1 * quant[row + 1];
                int v2 = c2 * quant[row + 2];
                int v3 = c3 * quant[row + 3];
                int v4 = c4 * quant[row + 4];
                int v5 = c5 * quant[row + 5];
                int v6 = c6 * quant[row + 6];
                int v7 = c7 * quant[row + 7];

                // Even part
                int even0 = v0 * 5793 + 128 >> 8;
                int even4 = v4 * 5793 + 128 >> 8;
                int oddDiff = 2896 * (v1 - v7) + 128 >> 8;
                int oddSum = 2896 * (v1 + v7) + 128 >> 8;
                int odd3 = v3 << 4;
                int odd5 = v5 << 4;
                int evenSum = even0 + even4 + 1 >> 1;
                int evenDiff = evenSum - even4;
                int rot2 = v2 * 3784 + v6 * 1567 + 128 >> 8;
                int rot6 = v2 * 1567 - v6 * 3784 + 128 >> 8;

                // Odd part
                int oddA = oddDiff + odd5 + 1 >> 1;
                int oddADiff = oddA - odd5;
                int oddB = oddSum + odd3 + 1 >> 1;
                int oddBDiff = oddB - odd3;

                int stage0 = evenSum + rot2 + 1 >> 1;
                int stage3 = stage0 - rot2;
                int stage1 = evenDiff + rot6 + 1 >> 1;
                int stage2 = stage1 - rot6;

                int outA = oddA * 2276 + oddB * 3406 + 2048 >> 12;
                int outD = oddA * 3406 - oddB * 2276 + 2048 >> 12;
                int outB = oddBDiff * 799 + oddADiff * 4017 + 2048 >> 12;
                int outC = oddBDiff * 4017 - oddADiff * 799 + 2048 >> 12;

                // Final output stage
                workspace[row] = stage0 + outA;
                workspace[row + 7] = stage0 - outA;
                workspace[row + 1] = stage1 + outB;
                workspace[row + 6] = stage1 - outB;
                workspace[row + 2] = stage2 + outC;
                workspace[row + 5] = stage2 - outC;
                workspace[row + 3] = stage3 + outD;
                workspace[row + 4] = stage3 - outD;
            }
        }

        // Pass 2: process columns, clamping the results.

        for (int col = 0; col < 8; col++) {
            int v0 = workspace[col];
            int v1 = workspace[col + 8];
            int v2 = workspace[col + 16];
            int v3 = workspace[col + 24];
            int v4 = workspace[col + 32];
            int v5 = workspace[col + 40];
            int v6 = workspace[col + 48];
            int v7 = workspace[col + 56];

            if ((v1 | v2 | v3 | v4 | v5 | v6 | v7) == 0) {
                int dc = v0 * 5793 + 8192 >> 14;
                // Same bounds and level shift as the shortcut in inverseDctFast.
                byte pixel = dc < -2040 ? (byte) 0
                        : dc >= 2024 ? (byte) -1 : (byte) (dc + 2056 >> 4);
                values[col] = pixel;
                values[col + 8] = pixel;
                values[col + 16] = pixel;
                values[col + 24] = pixel;
                values[col + 32] = pixel;
                values[col + 40] = pixel;
                values[col + 48] = pixel;
                values[col + 56] = pixel;
            } else {
                // Even part
                int even0 = v0 * 5793 + 2048 >> 12;
                int even4 = v4 * 5793 + 2048 >> 12;
                int oddDiff = 2896 * (v1 - v7) + 2048 >> 12;
                int oddSum = 2896 * (v1 + v7) + 2048 >> 12;
                // The 4112 offset plays the same role as in inverseDctFast.
                int evenSum = (even0 + even4 + 1 >> 1) + 4112;
                int evenDiff = evenSum - even4;
                int rot2 = v2 * 3784 + v6 * 1567 + 2048 >> 12;
                int rot6 = v2 * 1567 - v6 * 3784 + 2048 >> 12;

                // Odd part
                int oddA = oddDiff + v5 + 1 >> 1;
                int oddADiff = oddA - v5;
                int oddB = oddSum + v3 + 1 >> 1;
                int oddBDiff = oddB - v3;

                int stage0 = evenSum + rot2 + 1 >> 1;
                int stage3 = stage0 - rot2;
                int stage1 = evenDiff + rot6 + 1 >> 1;
                int stage2 = stage1 - rot6;

                int outA = oddA * 2276 + oddB * 3406 + 2048 >> 12;
                int outD = oddA * 3406 - oddB * 2276 + 2048 >> 12;
                int outB = oddBDiff * 799 + oddADiff * 4017 + 2048 >> 12;
                int outC = oddBDiff * 4017 - oddADiff * 799 + 2048 >> 12;

                int p0 = stage0 + outA;
                int p7 = stage0 - outA;
                int p1 = stage1 + outB;
                int p6 = stage1 - outB;
                int p2 = stage2 + outC;
                int p5 = stage2 - outC;
                int p3 = stage3 + outD;
                int p4 = stage3 - outD;

                // The thresholds 16 and 4080 bound each result as in inverseDctFast.
                values[col] = p0 < 16 ? 0 : p0 >= 4080 ? -1 : p0 >> 4;
                values[col + 8] = p1 < 16 ? 0 : p1 >= 4080 ? -1 : p1 >> 4;
                values[col + 16] = p2 < 16 ? 0 : p2 >= 4080 ? -1 : p2 >> 4;
                values[col + 24] = p3 < 16 ? 0 : p3 >= 4080 ? -1 : p3 >> 4;
                values[col + 32] = p4 < 16 ? 0 : p4 >= 4080 ? -1 : p4 >> 4;
                values[col + 40] = p5 < 16 ? 0 : p5 >= 4080 ? -1 : p5 >> 4;
                values[col + 48] = p6 < 16 ? 0 : p6 >= 4080 ? -1 : p6 >> 4;
                values[col + 56] = p7 < 16 ? 0 : p7 >= 4080 ? -1 : p7 >> 4;
            }
        }
    }

    /**
     * Forward 4x4 DCT; package-private so it can be used as a BlockTransform.
     */
    static void encodeBlock(BlockReader forwardDctInput, BlockWriter forwardDctOutput, int k2) {

        // cSGND2 is half of k2 and is the input step between the four rows; with k2 = 8 each row
        // starts 4 elements after the previous one.
        int cSGND2 = k2 >> 1;

        // The marks let both passes start from the block's first element, and the resets at the
        // end hand the cursors back unchanged.
        forwardDctInput.mark();
        forwardDctOutput.mark();

        // Row pass: each input row becomes four output values at offsets 0 to 3, and the output
        // moves 4, so the 4x4 result is laid out row by row.
        for (int k = 0; k < 4; k++) {

            short raw0 = forwardDctInput.get();
            short raw1 = forwardDctInput.get(1);
            short raw2 = forwardDctInput.get(2);
            short raw3 = forwardDctInput.get(3);

            // Inputs are scaled by 8 before the butterflies. A flat row of 10s gives scaled0 =
            // scaled1 = 160 and scaled2 = scaled3 = 0, so the row stores 320, 3, 0 and 1, the 3
            // and 1 coming only from the rounding constants.
            int scaled0 = (raw0 + raw3) << 3;
            int scaled1 = (raw1 + raw2) << 3;
            int scaled2 = (raw1 - raw2) << 3;
            int scaled3 = (raw0 - raw3) << 3;

            // The casts to short wrap anything outside -32768 to 32767, and the column pass reads
            // these stored values back.
            forwardDctOutput.set((short) (scaled0 + scaled1));
            forwardDctOutput.set(2, (short) (scaled0 - scaled1));

            forwardDctOutput.set(1, (short) (scaled2 * 2217 + scaled3 * 5352 + 14500 >> 12));
            forwardDctOutput.set(3, (short) (scaled3 * 2217 - scaled2 * 5352 + 7500 >> 12));

            forwardDctInput.move(cSGND2);
            forwardDctOutput.move(4);
        }

        // The column pass reads only the output; resetting the input returns it to the caller's
        // position.
        forwardDctInput.reset();
        forwardDctOutput.reset();

        // Column pass: offsets 0, 4, 8 and 12 from the output cursor are one column of the row
        // results, rewritten in place, and next() is called before the following column.
        for (int k = 0; k < 4; k++) {

            short raw0 = forwardDctOutput.get();
            short raw1 = forwardDctOutput.get(4);
            short raw2 = forwardDctOutput.get(8);
            short raw3 = forwardDctOutput.get(12);

            int scaled0 = (raw0 + raw3);
            int scaled1 = (raw1 + raw2);
            int scaled2 = (raw1 - raw2);
            int scaled3 = (raw0 - raw3);

            // Adding 7 before the shift of 4 rounds the division by 16. A column of four 320s
            // gives (1280 + 7) >> 4 = 80 at offset 0 and 0 at the other three, so a flat block of
            // 10s has 80 there.
            forwardDctOutput.set((short) ((scaled0 + scaled1 + (7)) >> 4));
            forwardDctOutput.set(8, (short) ((scaled0 - scaled1 + (7)) >> 4));

            // The extra 1 is added whenever scaled3, top minus bottom, is nonzero.
            forwardDctOutput.set(4, (short) ((scaled2 * 2217 + scaled3 * 5352 + 12000 >> 16) + ((scaled3 != 0) ? 1 : 0)));
            forwardDctOutput.set(12, (short) (scaled3 * 2217 - scaled2 * 5352 + 51000 >> 16));

            forwardDctOutput.next();
        }

        // Leaves the output cursor at its mark so the caller sees the block's start.
        forwardDctOutput.reset();
    }

    /**
     * Forward 4x4 Walsh-Hadamard transform; package-private so it can be used as a BlockTransform.
     */
    static void decodeBlock(BlockReader dctCoeffs, BlockWriter output, int len) {

        int cnt;

        int coeff0Pos, coeff1Pos, coeff2Pos, coeff3Pos;

        int tmp0, tmp1, tmp2, tmp3;
        int tmp10, tmp11, tmp12, tmp13;

        // cSGND2 is half of len and is the input step between rows, as in encodeBlock.
        int cSGND2 = len >> 1;

        // Rows

        dctCoeffs.mark();
        output.mark();
        // The do-while runs exactly four times; cnt is decremented before each test.
        cnt = 4;

        do {

            coeff0Pos = dctCoeffs.get();
            coeff1Pos = dctCoeffs.get(1);
            coeff2Pos = dctCoeffs.get(2);
            coeff3Pos = dctCoeffs.get(3);

            // Inputs are scaled by 4. A row of 1, 0, 0, 0 gives tmp0 = tmp3 = 4 and tmp1 = tmp2 =
            // 0, so the row stores 5, 4, 4, 4; the first output gains 1 only when tmp0 is nonzero.
            tmp0 = (coeff0Pos + coeff2Pos) << 2;
            tmp1 = (coeff1Pos + coeff3Pos) << 2;
            tmp2 = (coeff1Pos - coeff3Pos) << 2;
            tmp3 = (coeff0Pos - coeff2Pos) << 2;

            // The output cursor is not moved here; the row pass relies on the four put calls to
            // lay out the 16 values that the column pass reads at offsets 0, 4, 8 and 12.
            output.put((short) (tmp0 + tmp1 + (tmp0 != 0 ? 1 : 0)));
            output.put((short) (tmp3 + tmp2));
            output.put((short) (tmp3 - tmp2));
            output.put((short) (tmp0 - tmp1));

            dctCoeffs.move(cSGND2);
        } while (--cnt > 0);

        // Columns

        dctCoeffs.reset();
        // Both cursors go back to their marks so the column pass reads the row results from the
        // start of output.
        output.reset();
        cnt = 4;
        do {

            // Columns are read at offsets 0, 4, 8 and 12 and rewritten in place, with next()
            // before the following column.
            coeff0Pos = output.get();
            coeff1Pos = output.get(4);
            coeff2Pos = output.get(8);
            coeff3Pos = output.get(12);

            tmp0 = coeff0Pos + coeff2Pos;
            tmp1 = coeff1Pos + coeff3Pos;
            tmp2 = coeff1Pos - coeff3Pos;
            tmp3 = coeff0Pos - coeff2Pos;

            tmp10 = tmp0 + tmp1;
            tmp11 = tmp3 + tmp2;
            tmp12 = tmp3 - tmp2;
            tmp13 = tmp0 - tmp1;

            // Incrementing negatives before adding 3 and shifting by 3 makes rounding symmetric
            // about zero: 4 and -4 both give 0, 5 gives 1 and -5 gives -1. Continuing the example,
            // the first column 5, 0, 0, 0 gives 1 in all four rows and the other columns give 0.
            if (tmp10 < 0) tmp10++;
            if (tmp11 < 0) tmp11++;
            if (tmp12 < 0) tmp12++;
            if (tmp13 < 0) tmp13++;

            output.set((short) (tmp10 + 3 >> 3));
            output.set(4, (short) (tmp11 + 3 >> 3));
            output.set(8, (short) (tmp12 + 3 >> 3));
            output.set(12, (short) (tmp13 + 3 >> 3));

            output.next();
        } while (--cnt > 0);

        // Leaves output at its mark, as encodeBlock does.
        output.reset();
    }

    @Override
    public final byte[] transformBytes(final byte[] array) throws Exception {

        // The config index is passed unchanged as the second argument of ImageDecoder.decode, and
        // a new DctCoder is made for each call.
        final int isRGB = config.getIndex();

        final ImageDecoder decoder = new ImageDecoder();
        return decoder.decode(array, isRGB, new DctCoder());
    }

    @Override
    public final void transformStreams(final BufferedInputStream bis, final BufferedOutputStream bos, final String colorSpace, final Map params) throws Exception {
        // The buffer is sized by available() and filled by a single read; the decoded bytes go to
        // bos, and colorSpace and params are not used.
        final byte[] input = new byte[bis.available()];
        bis.read(input);

        bos.write(transformBytes(input));
    }
}
