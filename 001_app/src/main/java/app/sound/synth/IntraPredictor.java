/*
 * Builds intra predictions for a macroblock: 16×16 luma, 8×8 U and V, and single 4×4 luma
 * subblocks. Each method copies the left column, read with a stride, into a contiguous edge buffer
 * owned by this object, then hands the above row and that edge to a predictor function chosen from
 * IntraPredictors tables. The edge buffers are reused across calls, so calls on one instance must
 * not overlap.
 */
package app.sound.synth;

final class IntraPredictor {
    /**
     * Holds the corner pixel plus the eight above pixels of a subblock, with room before them.
     */
    private WritableShortPointer subblockEdge = new WritableShortPointer(12);
    private WritableShortPointer lumaEdge = new WritableShortPointer(16);
    private WritableShortPointer uEdge = new WritableShortPointer(8);
    private WritableShortPointer vEdge = new WritableShortPointer(8);

    final void predict16x16(MacroblockData ctx, ShortPointer above, ShortPointer left, int leftStride, WritableShortPointer dst, int dstStride) {
        ModeInfo mode = (ModeInfo)ctx.modeInfo.get();
        PredictionMode m = mode.mbInfo.mode;
        for (int i = 0; i < 16; ++i) {
            this.lumaEdge.setRel(i, left.getRel(i * leftStride));
        }
        // DC prediction depends on which neighbours exist, so its predictor is indexed by up and
        // left availability; other modes are indexed by mode ordinal. The last index 0 selects the
        // luma variant.
        BlockFunction predictor = m == PredictionMode.DC_PRED ? IntraPredictors.dcPredictors[ctx.upAvailable ? 1 : 0][ctx.leftAvailable ? 1 : 0][0] : IntraPredictors.modePredictors[m.ordinal()][0];
        predictor.apply(dst, dstStride, above, this.lumaEdge);
    }

    final void predictChroma(MacroblockData ctx, ShortPointer uAbove, ShortPointer vAbove, ShortPointer uLeft, ShortPointer vLeft, int leftStride, WritableShortPointer uDst, WritableShortPointer vDst, int dstStride) {
        ModeInfo mode = (ModeInfo)ctx.modeInfo.get();
        PredictionMode m = mode.mbInfo.uvMode;
        for (int i = 0; i < 8; ++i) {
            this.uEdge.setRel(i, uLeft.getRel(i * leftStride));
            this.vEdge.setRel(i, vLeft.getRel(i * leftStride));
        }
        // Same selection as for luma, but the last index 1 picks the chroma variant; one predictor
        // serves both U and V.
        BlockFunction predictor = m == PredictionMode.DC_PRED ? IntraPredictors.dcPredictors[ctx.upAvailable ? 1 : 0][ctx.leftAvailable ? 1 : 0][1] : IntraPredictors.modePredictors[m.ordinal()][1];
        predictor.apply(uDst, dstStride, uAbove, this.uEdge);
        predictor.apply(vDst, dstStride, vAbove, this.vEdge);
    }

    final void predictSubblock(ShortPointer above, ShortPointer left, int leftStride, int m, WritableShortPointer dst, int dstStride, short lastTopPixel) {
        // After advancing four slots, relative index -1 is the slot just before the above pixels,
        // which receives the corner pixel lastTopPixel.
        this.subblockEdge.rewind();
        this.subblockEdge.advance(4);
        // lumaEdge is reused here for the four left pixels and rewound so the predictor reads them
        // from its start.
        this.lumaEdge.rewind();
        this.lumaEdge.put(left.get());
        this.lumaEdge.put(left.getRel(leftStride));
        this.lumaEdge.put(left.getRel(leftStride << 1));
        this.lumaEdge.put(left.getRel(3 * leftStride));
        this.lumaEdge.rewind();
        this.subblockEdge.copyFrom(0, above, 0, 8);
        this.subblockEdge.setRel(-1, lastTopPixel);
        // The predictor writes with a fixed row stride of 16.
        IntraPredictors.subblockPredictors[m].apply(dst, 16, this.subblockEdge, this.lumaEdge);
    }

    // Copies the above-right pixels down to rows 3, 7 and 11 of the macroblock.
    static void extendEdges(MacroblockData ctx) {
        // Starts at the row above the macroblock, column 16: the four pixels just right of it.
        int srcOffset = -ctx.dst.yStride + 16;
        int bias = 3;
        // bias takes 3, 7 and 11, so subblocks in the right column of the lower rows find
        // above-right pixels in the row above them, where predictSubblock reads eight above
        // pixels.
        while (bias < 12) {
            ctx.dst.yBuffer.copyFrom(bias * ctx.dst.yStride + 16, ctx.dst.yBuffer, srcOffset, 4);
            bias += 4;
        }
    }
}
