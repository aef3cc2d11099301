package app.image.decode;

import java.util.Arrays;

import app.image.core.jpeg.ImageDecoder;
import org.jpedal.font.image.jpeg.DctBlock;
import org.jpedal.dct.DctFilter;

/**
 * Decodes one block per call for progressive scans (modes 0 to 3) and sequential scans (mode 4).
 * eobRun, scanState and pendingValue are not locals and carry over between calls, so blocks must
 * be decoded in scan order.
 */
public final class ProgressiveDecoder extends ScanDecoder {
    private final int[] coefficients = new int[64];

    public ProgressiveDecoder(byte[] data) {
        super(data);
    }

    /**
     * Decodes one block for the given scan mode, applies the inverse DCT and copies the values
     * to the output at offset idx.
     */
    @Override
    final void decodeBlock(DctBlock dctBlock, int idx, int mode) {
        if (mode == 0 || mode == 4) {
            Arrays.fill(dctBlock.intData, 0);
        } else {
            // the coefficients of the earlier scans, kept in data at the block's offset
            for (int k = 0; k < 64; k++) {
                dctBlock.intData[k] = dctBlock.data[idx + k];
            }
        }

        int symbol;
        int run, sSSSS;

        switch (mode) {
            case 0: {
                // DC first scan: DIFF Huffman coded
                symbol = readSymbol(dctBlock.dcTable);

                int rangeOfMagnitude = (symbol == 0) ? 0 : (readSignedBits(symbol) << bitShift);

                // dctBlock.dcPredictor keeps the running sum across calls, so each block's value depends on
                // every earlier block decoded with the same dctBlock.
                dctBlock.intData[0] = dctBlock.dcPredictor += rangeOfMagnitude;

                break;
            }

            case 1:
                // DC refinement scan
                dctBlock.intData[0] |= readBit() << bitShift;
                break;

            case 2: {
                // AC first scan
                if (eobRun > 0) {
                    // While an end-of-band run is pending, this block's AC coefficients are
                    // skipped and stay zero.
                    --eobRun;
                    break;
                }

                int k = spectralStart;
                while (k <= spectralEnd) {
                    symbol = readSymbol(dctBlock.acTable);

                    sSSSS = symbol & 0xF; // magnitude
                    run = symbol >> 4;

                    if (sSSSS != 0) {
                        k += run; // R

                        int idx_ = ImageDecoder.ZIGZAG_ORDER[k];

                        int rangeOfMagnitude = readSignedBits(sSSSS) * (1 << bitShift);

                        dctBlock.intData[idx_] = rangeOfMagnitude;
                        ++k;
                    } else {
                        // EOB
                        if (run < 0xF) {
                            // The run counts this block too, hence the - 1: run 2 with extra bits
                            // 3 gives 4 + 3 - 1 = 6 further blocks skipped.
                            eobRun = (1 << run) + readBits(run) - 1;
                            break;
                        }

                        // ZRL
                        k += 16; // (15 + 1)
                    }
                }
                break;
            }

            case 3: {
                // AC refinement scan
                int k = spectralStart;
                run = 0;

                while (k <= spectralEnd) {
                    int idx_ = ImageDecoder.ZIGZAG_ORDER[k];

                    switch (scanState) {
                        case 0: // read the next run
                            symbol = readSymbol(dctBlock.acTable);
                            sSSSS = symbol & 0xF;
                            run = symbol >> 4;

                            if (sSSSS == 0) {
                                // Here the count includes the current block and is decremented
                                // once at the end of each call, so run 2 with extra bits 3 covers
                                // this block and 6 more.
                                if (run < 15) {
                                    // EOB run
                                    eobRun = readBits(run) + (1 << run);
                                    scanState = 4;
                                    continue;
                                }
                                // ZRL
                                run = 16;
                                scanState = 1;
                                continue;
                            }

                            pendingValue = readSignedBits(sSSSS);
                            // A nonzero run passes through state 2 to skip that many zero
                            // coefficients first, while run 0 places the value at once;
                            // coefficients already nonzero are refined on the way and do not count
                            // toward the run.
                            scanState = run != 0 ? 2 : 3;
                            continue;

                        case 1: // skipping zero coefficients of a ZRL
                        case 2: // skipping zero coefficients before a new one
                            if (dctBlock.intData[idx_] != 0) {
                                // correction bit for history coeff
                                dctBlock.intData[idx_] += (dctBlock.intData[idx_] > 0 ? readBit() : -readBit()) << bitShift;
                                break;
                            }
                            if (--run == 0) {
                                scanState = scanState == 2 ? 3 : 0;
                            }
                            break;

                        case 3: // place the new coefficient
                            if (dctBlock.intData[idx_] != 0) {
                                dctBlock.intData[idx_] += (dctBlock.intData[idx_] > 0 ? readBit() : -readBit()) << bitShift;
                                break;
                            }
                            dctBlock.intData[idx_] = pendingValue << bitShift;
                            scanState = 0;
                            break;

                        case 4: // EOB
                            if (dctBlock.intData[idx_] != 0) {
                                dctBlock.intData[idx_] += (dctBlock.intData[idx_] > 0 ? readBit() : -readBit()) << bitShift;
                            }
                            break;

                        default:
                            break;
                    }

                    k++;
                }

                if (scanState == 4) {
                    eobRun--;

                    if (eobRun == 0) {
                        scanState = 0;
                    }
                }

                break;
            }

            case 4: {
                // Sequential: DC difference followed by the AC coefficients
                symbol = readSymbol(dctBlock.dcTable);

                int rangeOfMagnitude = (symbol == 0 ? 0 : readSignedBits(symbol));

                dctBlock.intData[0] = dctBlock.dcPredictor += rangeOfMagnitude;

                int k = 1;
                while (k < 64) {
                    symbol = readSymbol(dctBlock.acTable);

                    sSSSS = symbol & 0xF; // magnitude
                    run = symbol >> 4;

                    // In the sequential mode an EOB ends only this block; no run carries over to
                    // the next one.
                    if (sSSSS == 0) {
                        if (run < 0xF) { // EOB
                            break;
                        } else {
                            // ZRL
                            k += 16;
                            continue;
                        }
                    }

                    k += run;

                    int k1 = ImageDecoder.ZIGZAG_ORDER[k];

                    dctBlock.intData[k1] = readSignedBits(sSSSS);

                    ++k;
                }

                break;
            }

            default:
                break;
        }

        for (int k = 0; k < 64; k++) {
            dctBlock.data[idx + k] = (short) dctBlock.intData[k];
        }

        // inverse discrete cosine transform

        DctFilter.inverseDctFastInt(dctBlock, coefficients);

        for (int k = 0; k < 64; k++) {
            // dctBlock.output needs idx + 64 entries; the cast keeps only the low 8 bits of each value.
            dctBlock.output[k + idx] = (byte) dctBlock.intData[k];
        }
    }
}
