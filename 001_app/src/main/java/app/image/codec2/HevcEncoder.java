/*
 * Turns one image into the four NAL units of an intra-only HEVC stream. The static encode builds
 * the sequence and picture parameter sets, has YuvConverter fill the sample planes, writes each
 * parameter set into its own RangeEncoder behind a NAL header, then creates an instance to code
 * the slice. The instance walks coding tree blocks in raster order and their 8x8 quadrants in
 * z-order; codeBlock writes each reconstruction into recon, which predictDc reads for later
 * blocks, so blocks must be coded in the decoder's order. One cabac writer carries the slice
 * header and then the context-coded slice data.
 */
package app.image.codec2;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

/**
 * HEVC Main profile intra encoder for one picture: 16x16 coding tree blocks split into 8x8 coding
 * units, each predicted with the DC mode and coded as one 8x8 luma and two 4x4 chroma transform
 * blocks at a fixed QP. Returns the VPS, SPS, PPS and one IDR slice as NAL units (with emulation
 * prevention, without start codes).
 */
final class HevcEncoder {

    /**
     * The one QP both written in the slice header and used to quantize; at 26, QP / 6 = 4 and QP %
     * 6 = 2 select the scales 20560 and 51.
     */
    private static final int QP = 26;
    /**
     * Dequantization scale factors indexed by QP % 6; QUANT_SCALE holds the forward counterparts,
     * each product close to 2^20, e.g. 40 * 26214 = 1048560.
     */
    private static final int[] LEVEL_SCALE = {40, 45, 51, 57, 64, 72};
    private static final int[] QUANT_SCALE = {26214, 23302, 20560, 18396, 16384, 14564};
    /**
     * sig_coeff_flag context for 4x4 blocks, indexed by (yC << 2) + xC.
     */
    private static final int[] CTX_IDX_MAP = {0, 1, 4, 5, 2, 3, 4, 5, 6, 6, 8, 8, 7, 7, 8, 8};
    /**
     * Smallest last-position coordinate for each prefix value: prefix 4 covers 4..5, prefix 6
     * covers 8..11, and a prefix above 3 carries (prefix >> 1) - 1 suffix bits.
     */
    private static final int[] MIN_IN_GROUP = {0, 1, 2, 3, 4, 6, 8, 12, 16, 24};
    /**
     * Integer DCT basis, row k holding frequency k; transform reads it as is in the forward
     * direction and transposed in the inverse.
     */
    private static final int[][] DCT4 = {
            {64, 64, 64, 64},
            {83, 36, -36, -83},
            {64, -64, -64, 64},
            {36, -83, 83, -36}
    };
    private static final int[][] DCT8 = {
            {64, 64, 64, 64, 64, 64, 64, 64},
            {89, 75, 50, 18, -18, -50, -75, -89},
            {83, 36, -36, -83, -83, -36, 36, 83},
            {75, -18, -89, -50, 50, 89, 18, -75},
            {64, -64, -64, 64, 64, -64, -64, 64},
            {50, -89, 18, 75, -75, -18, 89, -50},
            {36, -83, 83, -36, -36, 83, -83, 36},
            {18, -50, 75, -89, 89, -75, 50, -18}
    };

    private final YuvConverter source;
    private final int width;
    private final int height;
    /** reconstructed samples (0..255) of each plane, the reference of intra prediction */
    private final int[][] recon;
    /**
     * Luma stride is the picture width, chroma strides half of it, matching 4:2:0 planes.
     */
    private final int[] reconStride;
    private final RangeEncoder cabac = new RangeEncoder();

    private HevcEncoder(final YuvConverter source, final int width, final int height) {
        this.source = source;
        this.width = width;
        this.height = height;
        reconStride = new int[]{width, width >> 1, width >> 1};
        // Chroma planes are half size in each dimension; the multiples of 8 that encode requires
        // keep this exact.
        recon = new int[][]{new int[width * height], new int[(width >> 1) * (height >> 1)], new int[(width >> 1) * (height >> 1)]};
    }

    /** width and height are multiples of 8 */
    static List<byte[]> encode(final BufferedImage image, final int width, final int height) {
        final FrameInfo sps = new FrameInfo(width, height);
        final TileLayout pps = new TileLayout();
        final YuvConverter yuv = new YuvConverter();
        yuv.convert(sps, pps, image);

        final List<byte[]> nals = new ArrayList<>();
        RangeEncoder out = new RangeEncoder();
        // NAL unit types 32, 33 and 34 are VPS, SPS and PPS, and 20 below is IDR_N_LP; each
        // parameter set gets a fresh writer so getBytes returns that unit alone.
        HeaderWriter.writeHeader(out, 32, 0, 0);
        writeVps(out, sps.level());
        nals.add(out.getBytes());

        out = new RangeEncoder();
        HeaderWriter.writeHeader(out, 33, 0, 0);
        sps.write(out);
        nals.add(out.getBytes());

        out = new RangeEncoder();
        HeaderWriter.writeHeader(out, 34, 0, 0);
        pps.write(out);
        // Only the PPS is flushed here; writeVps and FrameInfo.write end with their own flush.
        out.flush();
        nals.add(out.getBytes());

        // The slice reuses the converted planes; the PPS field flagL decides whether encodeSlice
        // writes its extra header bit.
        nals.add(new HevcEncoder(yuv, width, height).encodeSlice(pps.flagL));
        return nals;
    }

    private static void writeVps(final RangeEncoder out, final int level) {
        out.encodeBits(0, 4);
        // base layer internal and available, one layer, one sub-layer, temporal id nesting
        out.encodeBits(3, 2);
        out.encodeBits(0, 6);
        out.encodeBits(0, 3);
        out.encodeBit(1);
        out.encodeBits(0xFFFF, 16);
        final ChannelSet profile = new ChannelSet();
        // Level 93, for instance, passes 3 and 1 to init; level 30 passes 1 and 0.
        profile.main.init(1, level / 30, level % 30 / 3);
        profile.write(out, 1);
        // Ordering info for the one sub-layer: buffering, reorder and latency values all zero.
        out.encodeBit(1);
        out.encodeGamma(0);
        out.encodeGamma(0);
        out.encodeGamma(0);
        // vps_max_layer_id, one layer set, no timing info, no extension
        out.encodeBits(0, 6);
        out.encodeGamma(0);
        out.encodeBit(0);
        out.encodeBit(0);
        out.flush();
    }

    /** an IDR_N_LP slice holding the whole picture */
    private byte[] encodeSlice(final int loopFilterAcrossSlices) {
        HeaderWriter.writeHeader(cabac, 20, 0, 0);
        // first slice segment, no_output_of_prior_pics, PPS 0, slice type I
        cabac.encodeBit(1);
        cabac.encodeBit(0);
        cabac.encodeGamma(0);
        cabac.encodeGamma(2);
        // the PPS's init_qp is 0, so the delta is the QP
        cabac.encodeSigned(QP);
        // One more header bit, 1, written only when the argument is non-zero.
        if (loopFilterAcrossSlices != 0) {
            cabac.encodeBit(1);
        }
        // The header's bits are flushed before the context table is installed and reset is called;
        // the contexts are seeded from the same QP the header carries, so both sides start from
        // the same states.
        cabac.flush();

        final ContextModel model = new ContextModel();
        model.init(QP);
        cabac.setContexts(model);
        cabac.reset();
        // Rounds up: a 40-pixel width gives 3 CTB columns, the last covering x 32..47 of which
        // only 32..39 exist.
        final int ctbCols = (width + 15) >> 4;
        final int ctbRows = (height + 15) >> 4;
        for (int ctbY = 0; ctbY < ctbRows; ctbY++) {
            for (int ctbX = 0; ctbX < ctbCols; ctbX++) {
                final int x0 = ctbX << 4;
                final int y0 = ctbY << 4;
                // split into 8x8 coding units; a block crossing the picture edge splits implicitly
                if (x0 + 16 <= width && y0 + 16 <= height) {
                    // Every coding unit here is 8x8, at depth 1, deeper than the CTB's depth 0, so
                    // the split_cu_flag context increment is just the number of available
                    // neighbours, left and above: 0, 1 or 2.
                    cabac.encodeContext(ContextModel.SPLIT_CU + (x0 > 0 ? 1 : 0) + (y0 > 0 ? 1 : 0), 1);
                }
                // Quadrants in z-order: i = 0..3 give offsets (0,0), (8,0), (0,8), (8,8); with
                // sizes multiples of 8, a quadrant is either wholly inside or wholly outside the
                // picture.
                for (int i = 0; i < 4; i++) {
                    final int x = x0 + ((i & 1) << 3);
                    final int y = y0 + ((i >> 1) << 3);
                    if (x < width && y < height) {
                        codingUnit(x, y);
                    }
                }
                // The end-of-slice-segment flag is 1 only after the last CTB.
                cabac.encodeTree(ctbY == ctbRows - 1 && ctbX == ctbCols - 1 ? 1 : 0);
            }
        }
        cabac.alignZero();
        return cabac.getBytes();
    }

    private void codingUnit(final int x, final int y) {
        // part_mode 2Nx2N, luma mode DC (second most probable mode), chroma as luma
        cabac.encodeContext(ContextModel.PART_MODE, 1);
        // prev_intra_luma_pred_flag 1, then bypass bins 1 and 0 give mpm_idx 1 in truncated unary;
        // with every neighbour DC or unavailable (treated as DC), the candidate list is planar,
        // DC, vertical, so index 1 is DC.
        cabac.encodeContext(ContextModel.PREV_INTRA_LUMA, 1);
        cabac.encodeBypass(1);
        cabac.encodeBypass(0);
        cabac.encodeContext(ContextModel.CHROMA_PRED, 0);

        // All three blocks are transformed and reconstructed before any flag is written, because
        // the cbf flags depend on whether codeBlock returned levels.
        final int[] luma = codeBlock(0, x, y, 3);
        final int[] cb = codeBlock(1, x >> 1, y >> 1, 2);
        final int[] cr = codeBlock(2, x >> 1, y >> 1, 2);
        // transform_tree order is cbf_cb, cbf_cr, then cbf_luma; at transform depth 0 the chroma
        // increment is 0 and the luma one is 1.
        cabac.encodeContext(ContextModel.CBF_CHROMA, cb != null ? 1 : 0);
        cabac.encodeContext(ContextModel.CBF_CHROMA, cr != null ? 1 : 0);
        cabac.encodeContext(ContextModel.CBF_LUMA + 1, luma != null ? 1 : 0);
        if (luma != null) {
            residualCoding(luma, 3, 0);
        }
        if (cb != null) {
            residualCoding(cb, 2, 1);
        }
        if (cr != null) {
            residualCoding(cr, 2, 2);
        }
    }

    /**
     * Predicts, transforms and quantizes one block and reconstructs it as the decoder will;
     * returns the levels, or null when all are zero.
     */
    private int[] codeBlock(final int plane, final int x, final int y, final int log2) {
        final int n = 1 << log2;
        final int[] pred = predictDc(plane, x, y, log2);
        final byte[] src = source.planes[plane];
        final int stride = source.getStride(plane);
        final int[] block = new int[n * n];
        for (int j = 0; j < n; j++) {
            for (int i = 0; i < n; i++) {
                // The signed source byte plus 128 gives the sample in 0..255, from which the
                // prediction is subtracted.
                block[j * n + i] = src[(y + j) * stride + x + i] + 128 - pred[j * n + i];
            }
        }
        final int[][] matrix = log2 == 2 ? DCT4 : DCT8;
        // Forward shifts for 8-bit samples: log2 - 1 after the first pass and log2 + 6 after the
        // second, i.e. 2 and 9 for 8x8.
        final int[] coefficients = transform(block, matrix, log2 - 1, log2 + 6, false);

        // Worked for 8x8 at QP 26: qbits = 21 + 4 - 3 = 22 and offset = 171 << 13, about 0.33 of
        // one step, so a fractional part below about 0.67 rounds down.
        final int qbits = 21 + QP / 6 - log2;
        final int offset = 171 << (qbits - 9);
        boolean coded = false;
        final int[] levels = new int[n * n];
        final int[] scaled = new int[n * n];
        final int bdShift = log2 + 3;
        for (int i = 0; i < levels.length; i++) {
            final int level = Math.min(32767, (Math.abs(coefficients[i]) * QUANT_SCALE[QP % 6] + offset) >> qbits);
            levels[i] = coefficients[i] < 0 ? -level : level;
            coded |= level != 0;
            // Dequantizes as the decoder does, with the flat scale 16 and bdShift = log2 + 3; for
            // 8x8 a level of 1 gives (16 * 51 << 4) + 32 = 13088, then >> 6 = 204.
            scaled[i] = clip16(((levels[i] * 16 * LEVEL_SCALE[QP % 6] << (QP / 6)) + (1 << (bdShift - 1))) >> bdShift);
        }
        // Inverse shifts 7 and 12; with no coded level the residual is zero and the reconstruction
        // equals the prediction.
        final int[] residual = coded ? transform(scaled, matrix, 7, 12, true) : new int[n * n];
        final int[] rec = recon[plane];
        final int recStride = reconStride[plane];
        for (int j = 0; j < n; j++) {
            for (int i = 0; i < n; i++) {
                rec[(y + j) * recStride + x + i] = Math.max(0, Math.min(255, pred[j * n + i] + residual[j * n + i]));
            }
        }
        // null tells codingUnit to send cbf 0 for this block.
        return coded ? levels : null;
    }

    /** DC prediction from the reconstructed neighbours, unavailable ones substituted (H.265 8.4.4.2) */
    private int[] predictDc(final int plane, final int x, final int y, final int log2) {
        final int n = 1 << log2;
        final int[] rec = recon[plane];
        final int stride = reconStride[plane];
        final int[] top = new int[n];
        final int[] left = new int[n];
        for (int i = 0; i < n; i++) {
            // Only the n samples above and n to the left are gathered, the ones DC mode reads.
            // With one slice and z-order coding, every neighbour inside the picture is already
            // reconstructed, so availability is just x > 0 or y > 0; a missing side copies the
            // nearest available sample, and with neither side both are 128.
            top[i] = y > 0 ? rec[(y - 1) * stride + x + i] : x > 0 ? rec[y * stride + x - 1] : 128;
            left[i] = x > 0 ? rec[(y + i) * stride + x - 1] : y > 0 ? rec[(y - 1) * stride + x] : 128;
        }
        // Starting at n rounds the average: an 8x8 block with all neighbours 100 gives (1600 + 8)
        // >> 4 = 100.
        int sum = n;
        for (int i = 0; i < n; i++) {
            sum += top[i] + left[i];
        }
        final int dc = sum >> (log2 + 1);
        final int[] pred = new int[n * n];
        java.util.Arrays.fill(pred, dc);
        if (plane == 0) {
            // luma edge smoothing
            pred[0] = (left[0] + 2 * dc + top[0] + 2) >> 2;
            for (int i = 1; i < n; i++) {
                pred[i] = (top[i] + 3 * dc + 2) >> 2;
                pred[i * n] = (left[i] + 3 * dc + 2) >> 2;
            }
        }
        return pred;
    }

    /**
     * Separable 2-D transform with rounding shifts: forward runs the rows then the columns, inverse
     * the columns (clipped to 16 bits) then the rows.
     */
    private static int[] transform(final int[] in, final int[][] m, final int shift1, final int shift2, final boolean inverse) {
        // The forward pass writes mid row by row and out transposed, so out[k * n + a] holds
        // vertical frequency k at column a; the inverse clips intermediates to 16 bits between
        // passes as the decoder does.
        final int n = m.length;
        final int[] mid = new int[n * n];
        final int[] out = new int[n * n];
        for (int a = 0; a < n; a++) {
            for (int k = 0; k < n; k++) {
                int sum = 0;
                for (int j = 0; j < n; j++) {
                    // forward: row a, frequency k; inverse: column a, row k
                    sum += inverse ? m[j][k] * in[j * n + a] : m[k][j] * in[a * n + j];
                }
                // Round-half-up shift; shift1 here is at least 1, the smallest being 4x4 forward.
                final int v = (sum + (1 << (shift1 - 1))) >> shift1;
                if (inverse) {
                    mid[k * n + a] = clip16(v);
                } else {
                    mid[a * n + k] = v;
                }
            }
        }
        for (int a = 0; a < n; a++) {
            for (int k = 0; k < n; k++) {
                int sum = 0;
                for (int j = 0; j < n; j++) {
                    // forward: column a, frequency k; inverse: row a, column k
                    sum += inverse ? m[j][k] * mid[a * n + j] : m[k][j] * mid[j * n + a];
                }
                out[inverse ? a * n + k : k * n + a] = (sum + (1 << (shift2 - 1))) >> shift2;
            }
        }
        return out;
    }

    private static int clip16(final int v) {
        return Math.max(-32768, Math.min(32767, v));
    }

    /** residual_coding() of one transform block in diagonal scan (H.265 7.3.8.11) */
    private void residualCoding(final int[] levels, final int log2, final int plane) {
        final int n = 1 << log2;
        final int sbWidth = n >> 2;
        // Both tables are read as (x << 16) | y entries: scan gives the 16 positions inside a 4x4
        // sub-block and sbScan the order of the sub-blocks.
        final int[] scan = TableBuilder.getTable(2, 0);
        final int[] sbScan = TableBuilder.getTable(log2 - 2, 0);
        final int sbCount = sbWidth * sbWidth;

        int lastSb = -1;
        int lastPos = -1;
        // Finds the last non-zero level in scan order, searching sub-blocks and positions
        // backwards; codeBlock returns levels only when one is non-zero, so lastSb is set.
        for (int s = sbCount - 1; s >= 0 && lastSb < 0; s--) {
            for (int p = 15; p >= 0; p--) {
                if (levels[position(sbScan[s], scan[p], n)] != 0) {
                    lastSb = s;
                    lastPos = p;
                    break;
                }
            }
        }
        final int last = position(sbScan[lastSb], scan[lastPos], n);
        final int lastX = last % n;
        final int lastY = last / n;
        // lastX 5, for example, gives prefix 4 (MIN_IN_GROUP 4 is at most 5, 6 is not) and a 1-bit
        // suffix 5 - 4 = 1; both prefixes precede both suffixes, as the syntax orders them.
        final int prefixX = lastPrefix(lastX);
        final int prefixY = lastPrefix(lastY);
        writeLastPrefix(ContextModel.LAST_X, prefixX, log2, plane);
        writeLastPrefix(ContextModel.LAST_Y, prefixY, log2, plane);
        if (prefixX > 3) {
            cabac.encodeBitsBypass(lastX - MIN_IN_GROUP[prefixX], (prefixX >> 1) - 1);
        }
        if (prefixY > 3) {
            cabac.encodeBitsBypass(lastY - MIN_IN_GROUP[prefixY], (prefixY >> 1) - 1);
        }

        final boolean[] codedSb = new boolean[sbCount];
        // Carried across sub-blocks: after a sub-block with levels it is 0 exactly when one of its
        // greater1 flags was 1, which raises the next ctxSet by one; its start value 1 leaves the
        // first sub-block's set unraised, and sub-blocks skipped by continue leave it untouched.
        int greater1Ctx = 1;
        for (int i = lastSb; i >= 0; i--) {
            final int xS = sbScan[i] >> 16;
            final int yS = sbScan[i] & 0xFFFF;
            final int[] values = new int[16];
            boolean any = false;
            for (int p = 0; p < 16; p++) {
                values[p] = levels[position(sbScan[i], scan[p], n)];
                any |= values[p] != 0;
            }
            final int right = xS < sbWidth - 1 && codedSb[xS + 1 + yS * sbWidth] ? 1 : 0;
            final int below = yS < sbWidth - 1 && codedSb[xS + (yS + 1) * sbWidth] ? 1 : 0;
            boolean inferDc = false;
            // coded_sub_block_flag is sent only for sub-blocks strictly between the first and the
            // last; its increment is 1 if the sub-block right or below was coded, plus 2 for
            // chroma.
            if (i < lastSb && i > 0) {
                cabac.encodeContext(ContextModel.CODED_SUB_BLOCK + (plane == 0 ? 0 : 2) + (right | below), any ? 1 : 0);
                inferDc = true;
            }
            // the first and the last sub-block are always coded, so their flags are sent even when zero
            codedSb[xS + yS * sbWidth] = any || !inferDc;
            if (!codedSb[xS + yS * sbWidth]) {
                continue;
            }
            // The last position is implied significant, so the last sub-block starts one before
            // it. In a sub-block whose flag was sent, if positions 15..1 are all zero, position 0
            // must be non-zero and its flag is inferred, not sent.
            for (int p = i == lastSb ? lastPos - 1 : 15; p >= 0; p--) {
                if (p > 0 || !inferDc) {
                    final int xC = (xS << 2) + (scan[p] >> 16);
                    final int yC = (yS << 2) + (scan[p] & 0xFFFF);
                    // prevCsbf packs the right neighbour in bit 0 and the lower one in bit 1.
                    cabac.encodeContext(ContextModel.SIG + sigContext(xC, yC, log2, plane, right + (below << 1)), values[p] != 0 ? 1 : 0);
                    inferDc &= values[p] == 0;
                }
            }

            // Only sub-block 0, with all its significance flags zero, can reach here without a
            // level.
            if (!any) {
                continue;
            }
            // ctxSet is 0 for sub-block 0 and for chroma, 2 for other luma sub-blocks, plus 1 per
            // the carried greater1Ctx.
            int ctxSet = i == 0 || plane > 0 ? 0 : 2;
            if (greater1Ctx == 0) {
                ctxSet++;
            }
            greater1Ctx = 1;
            int firstGreater1 = -1;
            int flagged = 0;
            // At most eight greater1 flags per sub-block, in reverse scan order; the context
            // starts at 1, steps up to 3 after each 0 and stays 0 after a 1. Luma uses 16 contexts
            // (4 sets of 4), chroma 8 more at offset 16.
            for (int p = 15; p >= 0 && flagged < 8; p--) {
                if (values[p] != 0) {
                    final int greater1 = Math.abs(values[p]) > 1 ? 1 : 0;
                    cabac.encodeContext(ContextModel.GREATER1 + (plane > 0 ? 16 : 0) + ctxSet * 4 + greater1Ctx, greater1);
                    flagged++;
                    if (greater1 == 1) {
                        greater1Ctx = 0;
                        if (firstGreater1 < 0) {
                            firstGreater1 = p;
                        }
                    } else if (greater1Ctx > 0 && greater1Ctx < 3) {
                        greater1Ctx++;
                    }
                }
            }
            // Only the first level above 1 gets a greater2 flag.
            if (firstGreater1 >= 0) {
                cabac.encodeContext(ContextModel.GREATER2 + (plane > 0 ? 4 : 0) + ctxSet, Math.abs(values[firstGreater1]) > 2 ? 1 : 0);
            }
            // Bypass-coded sign bins, one per non-zero level, 1 for negative.
            for (int p = 15; p >= 0; p--) {
                if (values[p] != 0) {
                    cabac.encodeBypass(values[p] < 0 ? 1 : 0);
                }
            }
            int count = 0;
            int rice = 0;
            for (int p = 15; p >= 0; p--) {
                if (values[p] != 0) {
                    final int abs = Math.abs(values[p]);
                    // base is the magnitude the sent flags already imply: 3 when both greater1 and
                    // greater2 were sent, 2 for other levels among the first eight, 1 past the
                    // eighth; a level below base needs nothing more. The Rice parameter grows by
                    // one, up to 4, when a level exceeds 3 << rice, e.g. a level of 7 at rice 0.
                    final int base = count < 8 ? (p == firstGreater1 ? 3 : 2) : 1;
                    if (abs >= base) {
                        writeRemaining(abs - base, rice);
                        if (abs > 3 * (1 << rice)) {
                            rice = Math.min(rice + 1, 4);
                        }
                    }
                    count++;
                }
            }
        }
    }

    /** raster index of a scan position: sub-block and in-block entries hold (x << 16) | y */
    private static int position(final int sub, final int inner, final int n) {
        // In an 8x8 block, sub-block (1, 0) and inner (2, 3) give x = 6, y = 3, index 3 * 8 + 6 =
        // 30.
        final int x = ((sub >> 16) << 2) + (inner >> 16);
        final int y = ((sub & 0xFFFF) << 2) + (inner & 0xFFFF);
        return y * n + x;
    }

    private static int lastPrefix(final int pos) {
        int prefix = 0;
        // Linear search for the largest prefix whose group start is at most pos.
        while (prefix + 1 < MIN_IN_GROUP.length && MIN_IN_GROUP[prefix + 1] <= pos) {
            prefix++;
        }
        return prefix;
    }

    private void writeLastPrefix(final int base, final int prefix, final int log2, final int plane) {
        // Truncated unary with contexts base + offset + (i >> shift) and cap (log2 << 1) - 1; 8x8
        // luma has offset 3, shift 1 and cap 5, so prefix 4 codes ones at offsets 3, 3, 4, 4 and a
        // closing zero at 5, while a prefix at the cap has no closing zero. Chroma 4x4 uses offset
        // 15 and shift 0.
        final int offset = plane == 0 ? 3 * (log2 - 2) + ((log2 - 1) >> 2) : 15;
        final int shift = plane == 0 ? (log2 + 1) >> 2 : log2 - 2;
        for (int i = 0; i < prefix; i++) {
            cabac.encodeContext(base + offset + (i >> shift), 1);
        }
        if (prefix < (log2 << 1) - 1) {
            cabac.encodeContext(base + offset + (prefix >> shift), 0);
        }
    }

    /** sig_coeff_flag context increment for diagonal scans (H.265 9.3.4.2.5) */
    private static int sigContext(final int xC, final int yC, final int log2, final int plane, final int prevCsbf) {
        int sigCtx;
        if (log2 == 2) {
            sigCtx = CTX_IDX_MAP[(yC << 2) + xC];
        } else if (xC + yC == 0) {
            sigCtx = 0;
        } else {
            final int xP = xC & 3;
            final int yP = yC & 3;
            if (prevCsbf == 0) {
                sigCtx = xP + yP == 0 ? 2 : xP + yP < 3 ? 1 : 0;
            } else if (prevCsbf == 1) {
                sigCtx = yP == 0 ? 2 : yP == 1 ? 1 : 0;
            } else if (prevCsbf == 2) {
                sigCtx = xP == 0 ? 2 : xP == 1 ? 1 : 0;
            } else {
                sigCtx = 2;
            }
            if (plane == 0) {
                if ((xC >> 2) + (yC >> 2) > 0) {
                    sigCtx += 3;
                }
                sigCtx += log2 == 3 ? 9 : 21;
            } else {
                sigCtx += log2 == 3 ? 9 : 12;
            }
        }
        return plane == 0 ? sigCtx : 27 + sigCtx;
    }

    /** coeff_abs_level_remaining: Rice prefix and suffix, Exp-Golomb past three prefix ones */
    private void writeRemaining(final int value, final int rice) {
        // Below 3 << rice: length ones and a zero, then the low rice bits, e.g. value 5 at rice 1
        // gives prefix 110 and suffix 1. Otherwise the prefix passes three ones and the rest goes
        // into a growing suffix: value 4 at rice 0 gives prefix 11110 and a 1-bit suffix 0.
        if (value < (3 << rice)) {
            final int length = value >> rice;
            cabac.encodeBitsBypass((1 << (length + 1)) - 2, length + 1);
            cabac.encodeBitsBypass(value & ((1 << rice) - 1), rice);
        } else {
            int length = rice;
            int rest = value - (3 << rice);
            while (rest >= (1 << length)) {
                rest -= 1 << length;
                length++;
            }
            cabac.encodeBitsBypass((1 << (3 + length + 1 - rice)) - 2, 3 + length + 1 - rice);
            cabac.encodeBitsBypass(rest, length);
        }
    }
}
