/*
 * Picks intra prediction modes by rate-distortion cost and sets up the quantizer-dependent tables
 * those searches read. chooseMacroblockMode tries each chroma mode, then each 16×16 luma mode,
 * then per-subblock 4×4 modes, scoring each trial with tokenCost for rate and squared error of
 * dequantized coefficients for distortion, combined by rdCost. setQuantizer fills the multipliers,
 * thresholds and token cost tables, and updateSkipFlags adjusts a speed level from measured
 * timings.
 */
package app.sound.synth;

import java.util.HashMap;

final class RdSearch {
    private static int[] rdLambdaTable = new int[]{1000, 200, 150, 130, 150, 125, 120, 115, 115, 115, 115, 115, 115, 115, 115, 115, 105};

    /**
     * Rate is scaled by lambda over 256 with rounding, and distortion by its weight. Example:
     * lambda 50, weight 1, rate 200 and distortion 1000 give (128 + 10000) >> 8 = 39, plus 1000,
     * so 1039.
     */
    static long rdCost(int lambda, int distortionWeight, int rate, long distortion) {
        return (128L + (long)rate * (long)lambda >> 8) + (long)distortionWeight * distortion;
    }

    /**
     * Estimates the coding bits for one block's quantized coefficients and updates the above and
     * left flags that the next blocks of the macroblock read as context.
     */
    private static int tokenCost(MacroblockEncoder enc, BlockData block, BlockType type, WritableShortPointer aboveCtx, WritableShortPointer leftCtx) {
        int coeffIdx = type.firstCoeff;
        byte first = (byte)coeffIdx;
        short skipEob = block.eob.get();
        int cost = 0;
        ShortPointer coeffs = block.qcoeff;
        // The first token's context is the sum of the above and left flags, from 0 to 2.
        short firstCtx = (short)(aboveCtx.get() + leftCtx.get());
        // Walks coefficients in zigzag order up to the end-of-block position; each token's cost
        // depends on block type, band and the context class of the previous token.
        for (; coeffIdx < skipEob; ++coeffIdx) {
            Token token;
            short coeff = coeffs.getRel(ScanOrder.zigzag[coeffIdx]);
            cost += enc.tokenCosts[type.ordinal()][ScanOrder.coeffBands[coeffIdx]][firstCtx][(token = TokenCoding.tokenFor(coeff).token).ordinal()];
            cost += TokenCoding.extraBitsCost(coeff);
            firstCtx = token.contextClass;
        }
        // A block ending before position 16 also pays for the end-of-block token; a full block
        // does not.
        if (coeffIdx < 16) {
            cost += enc.tokenCosts[type.ordinal()][ScanOrder.coeffBands[coeffIdx]][firstCtx][Token.DCT_EOB_TOKEN.ordinal()];
        }
        // Both flags become 1 when at least one coefficient was coded past the start index, else
        // 0; an end-of-block equal to the start index gives 0.
        aboveCtx.set(leftCtx.set((short)(coeffIdx != first ? 1 : 0)));
        return cost;
    }

    /**
     * Sum of squared differences over 16 consecutive entries, one 4×4 block of coefficients.
     */
    private static int sumSquaredError(ShortPointer a, ShortPointer b) {
        int sse = 0;
        for (int i = 0; i < 16; ++i) {
            int d = a.getRel(i) - b.getRel(i);
            sse += d * d;
        }
        return sse;
    }

    /**
     * Returns the chosen chroma rate, including its mode cost, plus the token rate of the chosen
     * luma mode, and leaves the winning modes in the macroblock's mode info.
     */
    static long chooseMacroblockMode(MacroblockEncoder enc) {
        ModeInfo mode2 = (ModeInfo)enc.data.modeInfo.get();
        mode2.mbInfo.refFrame = ReferenceFrame.INTRA_FRAME;
        // chroma prediction mode
        RdResult best16 = new RdResult();
        PredictionMode bestMode = null;
        best16.cost = Long.MAX_VALUE;
        MacroblockData fi = enc.data;
        WritableShortPointer vPred = fi.vPredictor();
        WritableShortPointer uPred = fi.uPredictor();
        WritableShortPointer uAbove = fi.dst.uBuffer.shifted(-fi.dst.uvStride);
        WritableShortPointer vAbove = fi.dst.vBuffer.shifted(-fi.dst.uvStride);
        WritableShortPointer uLeft = fi.dst.uBuffer.shifted(-1);
        WritableShortPointer vLeft = fi.dst.vBuffer.shifted(-1);
        ModeInfo mi = (ModeInfo)fi.modeInfo.get();
        // Each basic mode is predicted, subtracted, transformed and quantized in full; only the
        // lowest cost survives, and ties keep the earlier mode.
        for (PredictionMode m : (Iterable<PredictionMode>)PredictionMode.basicModes) {
            mi.mbInfo.uvMode = m;
            enc.intraPredictor.predictChroma(fi, uAbove, vAbove, uLeft, vLeft, fi.dst.uvStride, uPred, vPred, 8);
            Residuals.subtractChroma(enc.srcDiff, enc.source.uBuffer, enc.source.vBuffer, enc.source.uvStride, uPred, vPred, 8);
            Residuals.transformChroma(enc);
            ChannelSetup.updateChromaBand(enc);
            int bestCost2 = 0;
            MacroblockData fi6 = enc.data;
            // Contexts are built fresh from the macroblock's stored contexts on each trial, so
            // trials do not see each other's context updates.
            EntropyContext uvAbove = new EntropyContext((EntropyContext)fi6.aboveContexts.get());
            EntropyContext uvLeft = new EntropyContext(fi6.leftContext);
            // Indices 16 to 23 are the eight UV blocks.
            for (int i = 16; i < 24; ++i) {
                bestCost2 += tokenCost(enc, (BlockData)fi6.blockData.get(i), BlockType.UV, uvAbove.values.shifted(BlockData.aboveContextIndex[i]), uvLeft.values.shifted(BlockData.leftContextIndex[i]));
            }
            int bestTotalRate = bestCost2 + enc.uvModeCosts[fi.frameType][mi.mbInfo.uvMode.ordinal()];
            int sse = 0;
            for (int i = 16; i < 24; ++i) {
                BlockInput mb = (BlockInput)enc.blocks.get(i);
                BlockData eb = (BlockData)enc.data.blockData.get(i);
                sse += sumSquaredError(mb.coeff, eb.dqcoeff);
            }
            // The summed squared error is divided by 4 before weighting.
            int bestDist2 = sse / 4;
            long cost = rdCost(enc.rdMult, enc.rdDiv, bestTotalRate, bestDist2);
            if (cost >= best16.cost) continue;
            // In best16, tokenRate keeps the rate with mode cost and rate keeps the token-only
            // rate.
            best16.cost = cost;
            best16.distortion = bestDist2;
            best16.tokenRate = bestTotalRate;
            best16.rate = bestCost2;
            bestMode = m;
        }
        // After the loop the mode info holds the best chroma mode, not the last one tried.
        mi.mbInfo.uvMode = bestMode;
        // 16x16 luma prediction mode
        RdResult bestIntra4x4 = new RdResult();
        bestMode = null;
        MacroblockData fi7 = enc.data;
        RdResult rd2 = new RdResult();
        bestIntra4x4.cost = Long.MAX_VALUE;
        ModeInfo mi2 = (ModeInfo)fi7.modeInfo.get();
        for (PredictionMode m : (Iterable<PredictionMode>)PredictionMode.basicModes) {
            mi2.mbInfo.mode = m;
            enc.intraPredictor.predict16x16(fi7, fi7.dst.yBuffer.shifted(-fi7.dst.yStride), fi7.dst.yBuffer.shifted(-1), fi7.dst.yStride, fi7.predictor, 16);
            BlockInput yBlock = (BlockInput)enc.blocks.get(24);
            BlockData yPred = (BlockData)enc.data.blockData.get(24);
            // y2Input receives the DC of each luma block, in order, as the input of second-order
            // block 24.
            WritableShortPointer y2Input = yBlock.srcDiff.copy();
            Residuals.subtractLuma(enc.srcDiff, ((BlockInput)enc.blocks.get()).baseSrc, ((BlockInput)enc.blocks.get()).srcStride, enc.data.predictor, 16);
            // Each fdct8x4 call transforms two adjacent 4×4 blocks, so their DCs sit at
            // coefficients 0 and 16.
            for (int i = 0; i < 16; i += 2) {
                enc.fdct8x4.call(((BlockInput)enc.blocks.get(i)).srcDiff, ((BlockInput)enc.blocks.get(i)).coeff, 32);
                y2Input.put(((BlockInput)enc.blocks.get(i)).coeff.get());
                y2Input.put(((BlockInput)enc.blocks.get(i)).coeff.getRel(16));
            }
            // Block 24 transforms the 16 collected DCs with walsh4x4 before quantization.
            enc.walsh4x4.call(yBlock.srcDiff, yBlock.coeff, 8);
            for (int i = 0; i < 16; ++i) {
                enc.quantizer.quantize((BlockInput)enc.blocks.get(i), (BlockData)enc.data.blockData.get(i));
            }
            enc.quantizer.quantize(yBlock, yPred);
            int sse = 1;
            int bestCost2 = 0;
            for (int i = 0; i < 16; ++i) {
                BlockInput aPred = (BlockInput)enc.blocks.get(i);
                BlockData bPred = (BlockData)enc.data.blockData.get(i);
                int res = 0;
                // the DC coefficient is carried by the second-order block
                for (int j = 1; j < 16; ++j) {
                    int d = aPred.coeff.getRel(j) - bPred.dqcoeff.getRel(j);
                    res += d * d;
                }
                bestCost2 += res;
            }
            // AC error is scaled by 4 and the second-order error added, then the total is shifted
            // right by 4. Example: AC sum 100 and second-order error 40 give (400 + 40) >> 4 = 27.
            bestCost2 <<= 2;
            bestCost2 += sumSquaredError(yBlock.coeff, yPred.dqcoeff);
            rd2.distortion = bestCost2 >>= 4;
            int bestTotalRate = 0;
            MacroblockData nf5 = enc.data;
            EntropyContext al2 = new EntropyContext((EntropyContext)enc.data.aboveContexts.get());
            EntropyContext ap2 = new EntropyContext(enc.data.leftContext);
            for (int i = 0; i < 16; ++i) {
                bestTotalRate += tokenCost(enc, (BlockData)nf5.blockData.get(i), BlockType.Y_NO_DC, al2.values.shifted(BlockData.aboveContextIndex[i]), ap2.values.shifted(BlockData.leftContextIndex[i]));
            }
            // Luma rate counts the 16 Y_NO_DC blocks plus the Y2 block 24, from fresh contexts.
            bestTotalRate += tokenCost(enc, (BlockData)nf5.blockData.get(24), BlockType.Y2, al2.values.shifted(BlockData.aboveContextIndex[24]), ap2.values.shifted(BlockData.leftContextIndex[24]));
            rd2.rate = bestTotalRate;
            // The mode's own signalling cost comes from the frame-type map; a mode missing there
            // would throw on unboxing.
            int bestTotalRate2 = rd2.rate + ((Integer)((HashMap)enc.modeCosts.get(fi7.frameType)).get(mi2.mbInfo.mode)).intValue();
            long cost = rdCost(enc.rdMult, enc.rdDiv, bestTotalRate2, rd2.distortion);
            if (cost >= bestIntra4x4.cost) continue;
            bestMode = m;
            bestIntra4x4.cost = cost;
            bestIntra4x4.rate = bestTotalRate2;
            bestIntra4x4.tokenRate = rd2.rate;
            bestIntra4x4.distortion = rd2.distortion;
        }
        mi2.mbInfo.mode = bestMode;
        // 4x4 subblock prediction modes
        RdResult bPred2 = new RdResult();
        // The best 16×16 cost is the bound the subblock search must beat.
        bPred2.cost = bestIntra4x4.cost;
        MacroblockData fi8 = enc.data;
        // Starts the running rate with B_PRED's signalling cost; subblock mode rates are added on
        // top.
        int bModeCost = (Integer)((HashMap)enc.modeCosts.get(fi8.frameType)).get(PredictionMode.B_PRED);
        int bModeDist = 0;
        int bModeRate = 0;
        long bModeCostSoFar = 0L;
        // These contexts persist across subblocks, since each subblock's tokens depend on its
        // neighbours' results.
        EntropyContext aboveContext = new EntropyContext((EntropyContext)enc.data.aboveContexts.get());
        EntropyContext leftContext = new EntropyContext(enc.data.leftContext);
        // Needed before predicting right-column subblocks, which read eight above pixels.
        IntraPredictor.extendEdges(fi8);
        HashMap modes = enc.subblockModeCosts;
        RdResult sb = new RdResult();
        ModeInfo mi3 = (ModeInfo)fi8.modeInfo.get();
        for (int n = 0; n < 16; ++n) {
            int aModeIdx = fi8.modeInfoStride;
            int lModeIdx = -1;
            // On frame type 0, subblock mode costs depend on the modes of the subblocks above and
            // to the left; otherwise the fixed map is used.
            if (enc.data.frameType == 0) {
                int c2 = ModeContext.aboveMode(fi8.modeInfo, n, aModeIdx);
                int r = ModeContext.leftMode(fi8.modeInfo, n);
                modes = (HashMap)((HashMap)enc.keyframeSubblockModeCosts.get(c2)).get(r);
            }
            BlockInput b2 = (BlockInput)enc.blocks.get(n);
            BlockData eb = (BlockData)fi8.blockData.get(n);
            WritableShortPointer al3 = aboveContext.values.shifted(BlockData.aboveContextIndex[n]);
            WritableShortPointer ap3 = leftContext.values.shifted(BlockData.leftContextIndex[n]);
            sb.cost = Long.MAX_VALUE;
            WritableShortPointer bestPredictor = new WritableShortPointer(64);
            WritableShortPointer bestDqcoeff = new WritableShortPointer(16);
            int stride = enc.data.dst.yStride;
            WritableShortPointer yp = eb.positionIn(enc.data.dst.yBuffer);
            WritableShortPointer e3 = yp.shifted(-stride);
            WritableShortPointer e4 = yp.shifted(-1);
            // Top-left corner pixel, passed separately to predictSubblock.
            short p4 = e3.getRel(-1);
            for (int m : ScanOrder.subblockModes) {
                int modeRate = (Integer)modes.get(m);
                enc.intraPredictor.predictSubblock(e3, e4, stride, m, eb.predictor, 16, p4);
                Residuals.subtractBlock(b2, eb);
                enc.fdct4x4.call(b2.srcDiff, b2.coeff, 32);
                enc.quantizer.quantize(b2, eb);
                WritableShortPointer currentAboveTokens = al3.copy();
                WritableShortPointer currentLeftTokens = ap3.copy();
                int tokens = tokenCost(enc, eb, BlockType.Y_WITH_DC, currentAboveTokens, currentLeftTokens);
                int currentRate = modeRate + tokens;
                int sse = sumSquaredError(b2.coeff, eb.dqcoeff) >> 2;
                long cost2 = rdCost(enc.rdMult, enc.rdDiv, currentRate, sse);
                if (cost2 >= sb.cost) continue;
                sb.rate = currentRate;
                sb.tokenRate = tokens;
                sb.distortion = sse;
                sb.cost = cost2;
                lModeIdx = m;
                // Only the winning mode's context result is written back to the shared contexts.
                al3.set(currentAboveTokens.get());
                ap3.set(currentLeftTokens.get());
                ShortPointer predictor = eb.predictor;
                // i takes 0, 4, 8 and 12, so i * 4 + j covers four rows of four at stride 16:
                // indices 0–3, 16–19, 32–35 and 48–51.
                for (int i = 0; i < 13; i += 4) {
                    for (int j = 0; j < 4; ++j) {
                        bestPredictor.setRel(i * 4 + j, predictor.getRel(i * 4 + j));
                    }
                }
                bestDqcoeff.copyFrom(0, eb.dqcoeff, 0, 16);
            }
            eb.modeInfo.setMode(lModeIdx);
            // Reconstructs the subblock into the frame so later subblocks predict from decoded
            // pixels, which is why subblocks are processed in order.
            EncodeUtils.idctAdd(bestDqcoeff, bestPredictor, 16, yp, stride);
            // bModeCostSoFar sums per-subblock costs, which exclude the B_PRED signalling cost.
            bModeCostSoFar += sb.cost;
            bModeCost += sb.rate;
            bModeDist = (int)(bModeDist + sb.distortion);
            bModeRate += sb.tokenRate;
            mi3.subblockInfo[n].setMode(lModeIdx);
            // Stops early once the running cost cannot beat the 16×16 result.
            if (bModeCostSoFar >= bPred2.cost) break;
        }
        // An abandoned search is priced at Integer.MAX_VALUE so it never wins; otherwise the cost
        // is recomputed from the summed rate and distortion.
        if (bModeCostSoFar >= bPred2.cost) {
            bPred2.cost = 2147483647L;
        } else {
            bPred2.rate = bModeCost;
            bPred2.tokenRate = bModeRate;
            bPred2.distortion = bModeDist;
            bPred2.cost = rdCost(enc.rdMult, enc.rdDiv, bModeCost, bModeDist);
        }
        // B_PRED replaces the 16×16 mode only when strictly cheaper, and its token rate then
        // enters the returned value.
        if (bPred2.cost < bestIntra4x4.cost) {
            mode2.mbInfo.mode = PredictionMode.B_PRED;
            bestIntra4x4.tokenRate = bPred2.tokenRate;
        }
        return best16.tokenRate + bestIntra4x4.tokenRate;
    }

    static void updateSkipFlags(SidePanel r) {
        // p is the frame duration in microseconds, and the budget shrinks as cpuUsed grows.
        // Example: 30 frames per second gives 33333, and cpuUsed 4 gives 33333 × 12 / 16 = 24999.
        int p = (int)(1000000.0 / r.frameRate);
        int lf_level = p * (16 - r.config.cpuUsed()) / 16;
        // If both mode picking and the rest of encoding fit the budget, speed drops back to 4;
        // otherwise it rises by 4, up to 16, and the timing averages restart.
        if (r.avgPickModeTime < lf_level && r.avgEncodeTime - r.avgPickModeTime < lf_level) {
            r.speed = 4;
        } else {
            r.speed += 4;
            if (r.speed > 16) {
                r.speed = 16;
            }
            r.avgPickModeTime = 0;
            r.avgEncodeTime = 0;
        }
    }

    static void setQuantizer(SidePanel r, MacroblockEncoder enc, int q) {
        int i;
        int new_quant;
        // q is capped at 160 before squaring. Example: q 40 gives rdMult 2.8 × 1600 = 4480.
        double a = q < 160 ? q : 160.0;
        r.rdMult = (int)(2.8 * (a * a));
        if (r.macroblock.zbinOverQuant > 0) {
            // 0.0015625 is 1/640, so a grows by zbinOverQuant / 640 and is truncated before
            // squaring.
            double boost = (int)(a * (1.0 + 0.0015625 * r.macroblock.zbinOverQuant));
            r.rdMult = (int)(2.8 * (boost * boost));
        }
        // errorPerBit is rdMult / 110, never below 1.
        r.macroblock.errorPerBit = Math.max(r.rdMult / 110, 1);
        SpeedSetup.apply(r);
        for (i = 0; i < 20; ++i) {
            enc.modeTestHitCounts[i] = 0;
        }
        // Example: q 40 gives 40^1.25 ≈ 100.6, truncated to 100; results below 8 are raised to 8.
        new_quant = (int)Math.pow(q, 1.25);
        if (new_quant < 8) {
            new_quant = 8;
        }
        // Large multipliers are divided by 100 with weight 1, small ones keep full precision with
        // weight 100, so the ratio of rdMult to rdDiv stays near the original rdMult over 100
        // either way. Example: 4480 becomes 44 with rdDiv 1.
        if (r.rdMult > 1000) {
            r.rdDiv = 1;
            r.rdMult /= 100;
            for (i = 0; i < 20; ++i) {
                // Thresholds at Integer.MAX_VALUE stay at that value; others scale by new_quant /
                // 100.
                if (r.speedFeatures.threshMult[i] < Integer.MAX_VALUE) {
                    enc.rdThresholds[i] = r.speedFeatures.threshMult[i] * new_quant / 100;
                } else {
                    enc.rdThresholds[i] = Integer.MAX_VALUE;
                }
                r.rdThresholds[i] = enc.rdThresholds[i];
            }
        } else {
            r.rdDiv = 100;
            for (i = 0; i < 20; ++i) {
                // Comparing against MAX_VALUE / new_quant keeps the product from overflowing;
                // larger multipliers saturate at MAX_VALUE.
                if (r.speedFeatures.threshMult[i] < Integer.MAX_VALUE / new_quant) {
                    enc.rdThresholds[i] = r.speedFeatures.threshMult[i] * new_quant;
                } else {
                    enc.rdThresholds[i] = Integer.MAX_VALUE;
                }
                r.rdThresholds[i] = enc.rdThresholds[i];
            }
        }
        // Token costs come from the alt-ref context when refreshing alt-ref, else golden, else the
        // normal context.
        FrameContext maxs = r.normalContext;
        if (r.common.refreshAltRefFrame) {
            maxs = r.altRefContext;
        } else if (r.common.refreshGoldenFrame) {
            maxs = r.goldenContext;
        }
        int[][][][] rates = r.macroblock.tokenCosts;
        short[][][][] maxs2 = maxs.coefProbs;
        // The loops cover 4 block types, 8 bands and 3 contexts.
        for (int i2 = 0; i2 < 4; ++i2) {
            for (int j = 0; j < 8; ++j) {
                for (int k = 0; k < 3; ++k) {
                    // For context 0 in bands after the first band (after the second for type 0),
                    // costs are built with costTokensSkipFirst; all other cases use the full
                    // coefficient tree.
                    if (k == 0 && j > (i2 == 0 ? 1 : 0)) {
                        EncodeUtils.costTokensSkipFirst(rates[i2][j][0], new ShortPointer(maxs2[i2][j][k], 0));
                        continue;
                    }
                    EncodeUtils.costTokens(rates[i2][j][k], new ShortPointer(maxs2[i2][j][k], 0), TokenTrees.coefTree);
                }
            }
        }
        // Mode costs are set up last, after rdMult and the token tables.
        r.modeCostSetup.init(r);
    }
}
