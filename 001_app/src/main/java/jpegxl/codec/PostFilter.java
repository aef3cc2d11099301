/*
 * Holds the restoration filter parameters of a frame. The no-argument constructor sets the
 * defaults. The reading constructor starts from those defaults and overwrites only the fields the
 * bitstream carries, in bitstream order, depending on the frame's encoding.
 */
package jpegxl.codec;

import java.io.IOException;

/** RestorationFilter: the Gaborish smoothing and edge-preserving filter settings of a frame. */
final class PostFilter {

    private static final int MODULAR = 1;

    boolean gaborish = true;
    /** x, y and b weights, two each, of the 3x3 Gaborish kernel */
    final float[] gaborishWeights = {0.115169525f, 0.061248592f, 0.115169525f, 0.061248592f, 0.115169525f, 0.061248592f};
    int epfIterations = 1;
    final float[] epfSharpness = new float[8];
    final float[] epfChannelScale = {40.0f, 5.0f, 3.5f};
    float epfPass1ZeroFlush = 0.45f;
    float epfPass2ZeroFlush = 0.6f;
    float epfQuantMul = 0.46f;
    float epfPass0SigmaScale = 0.9f;
    float epfPass2SigmaScale = 6.5f;
    float epfBorderSadMul = 2 / 3f;
    float epfSigmaForModular = 1.0f;

    PostFilter() {
        for (int i = 0; i < epfSharpness.length; i++) {
            // Default sharpness rises evenly from 0 to 1 over the eight entries.
            epfSharpness[i] = i / 7f;
        }
    }

    /** encoding is the frame's: 0 VarDCT, 1 modular */
    PostFilter(final ImageShower f, final int encoding) throws IOException {
        this();
        // A set all-default bit ends reading here, so every default is kept and no extensions are
        // read.
        if (f.readBool()) {
            return;
        }
        gaborish = f.readBool();
        if (gaborish && f.readBool()) {
            readF16s(f, gaborishWeights);
        }
        // Zero iterations skips every edge-preserving field.
        epfIterations = f.readBits(2);
        if (epfIterations > 0) {
            // Modular frames carry no sharpness or quant multiplier, only their own sigma.
            if (encoding != MODULAR && f.readBool()) {
                readF16s(f, epfSharpness);
            }
            if (f.readBool()) {
                readF16s(f, epfChannelScale);
                epfPass1ZeroFlush = f.readF16();
                epfPass2ZeroFlush = f.readF16();
            }
            if (f.readBool()) {
                if (encoding != MODULAR) {
                    epfQuantMul = f.readF16();
                }
                epfPass0SigmaScale = f.readF16();
                epfPass2SigmaScale = f.readF16();
                epfBorderSadMul = f.readF16();
            }
            if (encoding == MODULAR) {
                epfSigmaForModular = f.readF16();
            }
        }
        // Each extension bit set is followed by the bit length of its payload, which is skipped.
        final long extensions = f.readU64();
        long skip = 0;
        for (int i = 0; i < 64; i++) {
            if ((extensions & (1L << i)) != 0) {
                skip += f.readU64();
            }
        }
        // Payloads are skipped in steps of at most 32 bits, the most readBits takes; for example,
        // 40 bits are read as 32 and then 8.
        for (; skip > 0; skip -= Math.min(skip, 32)) {
            f.readBits((int) Math.min(skip, 32));
        }
    }

    private static void readF16s(final ImageShower f, final float[] values) throws IOException {
        for (int i = 0; i < values.length; i++) {
            values[i] = f.readF16();
        }
    }
}
