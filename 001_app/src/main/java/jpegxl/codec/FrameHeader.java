/*
 * Parses one frame header from a bit reader in a single constructor, reading fields in a fixed
 * order where later reads depend on earlier values (allDefault, colorMode, flags, useTransform)
 * and on image-level context from SidePanel (XYB use, extra channel count, image size, animation).
 * When the leading bool is set, only that bit is consumed and every other field takes a default.
 * After parsing, the frame size is made a multiple of the largest per-plane blending shift, and
 * each plane's shift is turned into its distance from that maximum.
 */
package jpegxl.codec;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.stream.Stream;

final class FrameHeader {

    final int colorMode;
    final int useTransform;
    final long flags;

    final boolean hasSplines;

    /**
     * One (x, y) shift pair per colour plane; after construction each entry holds the maximum
     * shift minus the plane's own shift.
     */
    final IntPoint[] blendingWeights;

    final int upsampling;
    final int[] upsamplingWeights;

    private int logGroupSize;
    final int groupDim;
    final int groupDimPadded;
    final int paddedGroupDim;
    final int lfLevels;
    final int hfLevels;

    final ModularHeader modularHeader;

    final int extraChannels;

    private boolean hasOffsets;
    IntPoint offset;

    int frameWidth;
    int frameHeight;

    final GroupHeader defaultGroup;

    final GroupHeader[] groups;

    final int passCount;
    final boolean isLast;

    final int saveMode;

    final boolean skipFlag;

    final PostFilter postFilter;


    FrameHeader(final ImageShower f, final SidePanel ctx) throws IOException {
        boolean allDefault = f.readBool();
        colorMode = allDefault ? 0 : f.readBits(2);
        useTransform = allDefault ? 0 : f.readBits(1);
        flags = allDefault ? 0 : f.readU64();
        // Splines are read only for non-default headers of non-XYB images; the && order means no
        // bit is consumed otherwise.
        hasSplines = !allDefault && !ctx.usesXyb() && f.readBool();
        blendingWeights = new IntPoint[3];
        // Each plane reads two bits x and y and stores (x ^ y, x), so x=1,y=0 gives (1,1) and
        // x=1,y=1 gives (0,1); flag bit 0x20 suppresses these reads.
        if (hasSplines && (flags & 0x20L) == 0) {
            for (int i = 0; i < 3; i++) {
                int x = f.readBits(1);
                int y = f.readBits(1);
                blendingWeights[i] = new IntPoint(x ^ y, x);
            }
        } else {
            Arrays.fill(blendingWeights, new IntPoint());
        }

        upsamplingWeights = new int[ctx.getExtraChannelCount()];
        if (allDefault || (flags & 0x20L) != 0) {
            upsampling = 1;
            Arrays.fill(upsamplingWeights, 1);
        } else {
            // Two bits give an upsampling factor of 1, 2, 4 or 8, and each extra channel reads its
            // own factor the same way.
            upsampling = 1 << f.readBits(2);
            for (int i = 0; i < upsamplingWeights.length; i++) {
                upsamplingWeights[i] = (1 << f.readBits(2));
            }
        }

        logGroupSize = useTransform == 1 ? f.readBits(2) : 1;
        // With the non-transform default logGroupSize of 1, groupDim is 256 and groupDimPadded is
        // 2048.
        groupDim = 128 << logGroupSize;
        groupDimPadded = groupDim << 3;
        XLUtil.ceilLog2(groupDim);
        paddedGroupDim = XLUtil.ceilLog2(groupDimPadded);

        // Level counts are read only for XYB images without a transform; default headers use 3 and
        // 2.
        if (ctx.usesXyb() && useTransform == 0) {
            lfLevels = allDefault ? 3 : f.readBits(3);
            hfLevels = allDefault ? 2 : f.readBits(3);
        } else {
            lfLevels = hfLevels = 2;
        }

        modularHeader = allDefault || colorMode == 2 ? new ModularHeader() : new ModularHeader(f);
        // Colour mode 1 adds 1 to a two-bit value, giving 1 to 4 extra channels.
        extraChannels = colorMode == 1 ? 1 + f.readBits(2) : 0;

        this.hasOffsets = allDefault || colorMode == 1 ? false : f.readBool();
        // When hasOffsets is set with colour mode 2, the offset stays at zero but the explicit
        // width and height are still read below.
        if (this.hasOffsets && colorMode != 2) {
            int x0 = f.readU32(0, 8, 256, 11, 2304, 14, 18688, 30);
            int y0 = f.readU32(0, 8, 256, 11, 2304, 14, 18688, 30);
            x0 = XLUtil.unpackSigned(x0);
            y0 = XLUtil.unpackSigned(y0);
            offset = new IntPoint(x0, y0);
        } else {
            offset = new IntPoint();
        }
        if (this.hasOffsets) {
            frameWidth = f.readU32(0, 8, 256, 11, 2304, 14, 18688, 30);
            frameHeight = f.readU32(0, 8, 256, 11, 2304, 14, 18688, 30);
        } else {
            frameWidth = ctx.getSize().width;
            frameHeight = ctx.getSize().height;
        }
        boolean isRGB = (!allDefault && (colorMode == 0 || colorMode == 3));

        // The frame counts as full when it starts at or before the image origin and reaches past
        // both image edges; offset (-4, 0) with width image+4 qualifies.
        boolean isFullFrame = offset.x <= 0 && offset.y <= 0 && (frameWidth + offset.x) >= ctx.getSize().width && (frameHeight + offset.y) >= ctx.getSize().height;

        groups = new GroupHeader[ctx.getExtraChannelCount()];
        // Only non-default modes 0 and 3 read per-channel group headers; other modes share one
        // default header across every entry.
        if (isRGB) {
            defaultGroup = new GroupHeader(f, groups.length > 0, isFullFrame);
            for (int i = 0; i < groups.length; i++) {
                groups[i] = new GroupHeader(f, true, isFullFrame);
            }
        } else {
            defaultGroup = new GroupHeader();
            Arrays.fill(groups, defaultGroup);
        }

        passCount = isRGB && ctx.isAnimated ? f.readU32(0, 0, 1, 0, 0, 8, 0, 32) : 0;

        // A 32-bit field for animated frames is read and dropped so the reader stays positioned
        // for isLast.
        if (isRGB && ctx.isAnimated)
            f.readBits(32);

        isLast = isRGB ? f.readBool() : (colorMode == 0);

        saveMode = allDefault || colorMode == 1 || isLast ? 0 : f.readBits(2);

        // The skip bool is consumed only when this whole condition holds, so its order relative to
        // the name field matters.
        skipFlag = !allDefault && (colorMode == 2 || (isFullFrame && (colorMode == 0 || colorMode == 3) && (passCount == 0 || saveMode != 0) && !isLast && defaultGroup.mode == 0)) &&
                f.readBool();


        if (!allDefault) {
            // The name bytes must be consumed even though only their count affects later parsing.
            int nameLength = f.readU32(0, 0, 0, 4, 16, 5, 48, 10);
            byte[] name = new byte[nameLength];
            for (int i = 0; i < nameLength; i++) {
                byte ch = (byte) f.readBits(8);
                name[i] = ch;
            }
            final String s = new String(name, StandardCharsets.UTF_8);
        }

        postFilter = allDefault ? new PostFilter() : new PostFilter(f, useTransform);

        if (!allDefault)
            XLUtil.alignToByte(f);

        // Example: shifts (1,1), (0,1), (0,0) give groupShiftX 1 and groupShiftY 1.
        int groupShiftX = Stream.of(blendingWeights).mapToInt(point -> point.x).reduce(Math::max).getAsInt();
        int groupShiftY = Stream.of(blendingWeights).mapToInt(point -> point.y).reduce(Math::max).getAsInt();

        // Shifting the quotient back left guarantees the width is a multiple of 1 << groupShiftX.
        frameWidth = XLUtil.ceilDiv(frameWidth, 1 << groupShiftX) << groupShiftX;
        frameHeight = XLUtil.ceilDiv(frameHeight, 1 << groupShiftY) << groupShiftY;

        for (int i = 0; i < 3; i++) {
            blendingWeights[i] = new IntPoint(groupShiftX, groupShiftY).minus(blendingWeights[i]);
        }
    }
}
