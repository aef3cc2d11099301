package app.image.codec2;

/**
 * The sequence parameter set of a 4:2:0 8-bit picture (16x16 coding tree blocks, 8x8 minimum
 * coding blocks, 4x4 to 8x8 transform blocks) with the grid sizes derived from it.
 */
final class FrameInfo {

    private static final int MIN_CB_LOG2 = 3;
    private static final int MAX_TB_LOG2 = 3;

    /** picture size in luma samples, multiples of the minimum coding block */
    int imageWidth;
    int imageHeight;
    /** chroma_format_idc */
    int colorSpace = 1;
    int cellCols;
    int cellRows;
    int cellShift = 4;
    int blockCols;
    int blockRows;
    int blockShift = 2;
    int paramA;
    int paramB;
    int paramC;
    /** luma and chroma bit depth */
    int dimX = 8;
    int dimY = 8;
    /** the same grids as TileLayout reads them: coding tree blocks and minimum transform blocks */
    int width;
    int height;
    int pixelCount;
    int blocksWide;
    int blocksHigh;
    int blockCount;
    int shiftInner;
    int shiftOuter;

    FrameInfo(final int imageWidth, final int imageHeight) {
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        // Rounds up: width 40 gives (40 + 15) >> 4 = 3 coding tree block columns.
        cellCols = width = (imageWidth + (1 << cellShift) - 1) >> cellShift;
        cellRows = height = (imageHeight + (1 << cellShift) - 1) >> cellShift;
        pixelCount = width * height;
        // Rounds down, and is exact only because sizes are multiples of 8: 40 >> 2 = 10.
        blockCols = blocksWide = imageWidth >> blockShift;
        blockRows = blocksHigh = imageHeight >> blockShift;
        blockCount = blocksWide * blocksHigh;
        shiftInner = blockShift;
        shiftOuter = cellShift;
    }

    /** general_level_idc: the lowest level whose picture size limits hold the picture */
    int level() {
        // level_idc is 30 times the level number, so 93 is level 3.1.
        final int[] levels = {30, 60, 63, 90, 93, 120, 150, 180};
        final int[] maxLumaPs = {36864, 122880, 245760, 552960, 983040, 2228224, 8912896, 35651584};
        for (int i = 0; i < levels.length; i++) {
            // At level_idc 30 the side limit is sqrt(36864 * 8) = 543.05, so a 544-wide picture
            // needs a higher level.
            final double maxSide = Math.sqrt(maxLumaPs[i] * 8.0);
            if (imageWidth * imageHeight <= maxLumaPs[i] && imageWidth <= maxSide && imageHeight <= maxSide) {
                return levels[i];
            }
        }
        // Returned when no listed level fits.
        return 186;
    }

    /** seq_parameter_set_rbsp with a VUI telling full-range BT.601 samples */
    void write(final RangeEncoder out) {
        // sps_video_parameter_set_id 0, sps_max_sub_layers_minus1 0, then
        // sps_temporal_id_nesting_flag 1.
        out.encodeBits(0, 4);
        out.encodeBits(0, 3);
        out.encodeBit(1);
        final ChannelSet profile = new ChannelSet();
        // Level 93 passes 3 and 1.
        profile.main.init(1, level() / 30, level() % 30 / 3);
        profile.write(out, 1);
        out.encodeGamma(0);
        out.encodeGamma(colorSpace);
        out.encodeGamma(imageWidth);
        out.encodeGamma(imageHeight);
        // No conformance window: the coded size is the picture size, so both must be multiples of
        // 8.
        out.encodeBit(0);
        out.encodeGamma(dimX - 8);
        out.encodeGamma(dimY - 8);
        // log2_max_pic_order_cnt_lsb_minus4, then one sub-layer's buffering: 1 picture, no reorder
        out.encodeGamma(0);
        out.encodeBit(1);
        out.encodeGamma(0);
        out.encodeGamma(0);
        out.encodeGamma(0);
        // Minimum coding block 8, coding tree block 16 (one size step up), transform blocks 4 up
        // to 8.
        out.encodeGamma(MIN_CB_LOG2 - 3);
        out.encodeGamma(cellShift - MIN_CB_LOG2);
        out.encodeGamma(blockShift - 2);
        out.encodeGamma(MAX_TB_LOG2 - blockShift);
        // transform hierarchy depth inter and intra
        out.encodeGamma(0);
        out.encodeGamma(0);
        // no scaling lists, AMP, SAO or PCM
        out.encodeBits(0, 4);
        // no short- or long-term reference pictures, temporal MVP or strong intra smoothing
        out.encodeGamma(0);
        out.encodeBits(0, 3);
        // VUI: video_signal_type with full range and colour description (sRGB primaries and
        // transfer, BT.601 matrix)
        out.encodeBit(1);
        // After vui_parameters_present_flag: no aspect ratio or overscan info.
        out.encodeBits(0, 2);
        out.encodeBit(1);
        out.encodeBits(5, 3);
        // video_full_range_flag.
        out.encodeBit(1);
        // colour_description_present_flag; the three 8-bit codes follow.
        out.encodeBit(1);
        out.encodeBits(1, 8);
        out.encodeBits(13, 8);
        out.encodeBits(6, 8);
        // no chroma location, field, display window, timing or bitstream restriction info
        out.encodeBits(0, 7);
        // sps_extension_present_flag
        out.encodeBit(0);
        out.flush();
    }
}
