/*
 * Reads a frame's blending info from an ImageShower in bitstream order; the no-argument
 * constructor gives mode 0 from reference 0.
 */
package jpegxl.codec;

import java.io.IOException;

/** BlendingInfo: how a frame is blended onto its source reference frame (mode 0 replaces). */
final class GroupHeader {

    private static final int BLEND = 2;
    private static final int MUL_ADD = 3;
    private static final int MUL = 4;

    final int mode;
    final int alphaChannel;
    final boolean clamp;
    final int source;

    GroupHeader() {
        mode = 0;
        alphaChannel = 0;
        clamp = false;
        source = 0;
    }

    GroupHeader(final ImageShower f, final boolean hasExtra, final boolean fullFrame) throws IOException {
        mode = f.readU32(0, 0, 1, 0, 2, 0, 3, 2);
        // Later fields are read only when their condition holds, so a full frame in mode 0 uses
        // just the 2 selector bits.
        alphaChannel = hasExtra && (mode == BLEND || mode == MUL_ADD) ? f.readU32(0, 0, 1, 0, 2, 0, 3, 3) : 0;
        clamp = hasExtra && (mode == BLEND || mode == MUL_ADD || mode == MUL) && f.readBool();
        source = mode != 0 || !fullFrame ? f.readBits(2) : 0;
    }
}
