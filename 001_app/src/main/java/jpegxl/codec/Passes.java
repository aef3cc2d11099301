/*
 * Builds per-component pass group orderings from offset tables decoded once in a static block and
 * a permutation read from the bitstream. The static block reads a Base64 resource of delta-coded
 * bytes, sizing each of 13 tables from the non-transposed TransformType with matching orderId. The
 * constructor reads a bitmask; for each component whose bit is set, each of three planes is
 * reordered by a decoded permutation, otherwise tables are copied in stored order. An entropy
 * decoder sized from the frame's histogram and pass counts is then read.
 */
package jpegxl.codec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;
import java.util.stream.Stream;

class Passes {

    private static final int NO_OF_GROUP_TYPES = 13;
    /**
     * Must equal NO_OF_GROUP_TYPES, because component index i also indexes xOffsets[i] and
     * yOffsets[i].
     */
    private static final int NO_GROUP_COMPONENT = 13;
    private static final int NO_OF_PLANES = 3;

    private static final int[][] xOffsets = new int[NO_OF_GROUP_TYPES][];
    private static final int[][] yOffsets = new int[NO_OF_GROUP_TYPES][];

    static {
        try (InputStream is = Passes.class.getResourceAsStream("/com/idrsolutions/image/res/XLN.B64");
             final ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            int read;
            final byte[] data = new byte[4096];
            while ((read = is.read(data, 0, data.length)) != -1) {
                baos.write(data, 0, read);
            }
            byte[] buffer = baos.toByteArray();

            final byte[] bytes = Base64.getDecoder().decode(buffer);
            final ByteArrayInputStream bais = new ByteArrayInputStream(bytes);

            for (int groupType = 0; groupType < NO_OF_GROUP_TYPES; groupType++) {
                int finalGroupType = groupType;
                // If no TransformType matches, get() throws and the catch below only logs it.
                TransformType parent = Stream.of(TransformType.getAll()).filter(g -> ((g).orderId == finalGroupType) && !((g).isTransposed())).findAny().get();
                int size = parent.width * parent.height;
                xOffsets[groupType] = new int[size];
                yOffsets[groupType] = new int[size];

                // offsets are stored as byte deltas from the previous entry
                xOffsets[groupType][0] = bais.read();
                for (int i = 1; i < size; i++) {
                    // Sums wrap into 0..255, so previous 250 plus delta 10 gives 4.
                    xOffsets[groupType][i] = (xOffsets[groupType][i - 1] + bais.read()) & 0xff;
                }

                yOffsets[groupType][0] = bais.read();
                for (int i = 1; i < size; i++) {
                    yOffsets[groupType][i] = (yOffsets[groupType][i - 1] + bais.read()) & 0xff;
                }
            }
        } catch (Exception e) {
            org.jpedal.utils.ErrorLog.log("Jpeg xl error reading passes");
        }
    }

    private int passFlags;
    final IntPoint[][][] passGroups = new IntPoint[NO_GROUP_COMPONENT][NO_OF_PLANES][];

    final HyperlinkLabel entropyDecoder;

    Passes(final ImageShower f, final StreamViewer frameInfo) throws IOException {
        // Bit i of this mask selects permuted order for component i; only bits 0 to 12 are
        // examined.
        passFlags = f.readU32(95, 0, 19, 0, 0, 0, 0, 13);
        // This decoder is created only when some bit is set, and it is used only inside the
        // set-bit branch, so null is never passed there.
        HyperlinkLabel surrogate = passFlags != 0 ? new HyperlinkLabel(f, 8) : null;

        for (int i = 0; i < NO_GROUP_COMPONENT; i++) {
            for (int j = 0; j < NO_OF_PLANES; j++) {
                passGroups[i][j] = new IntPoint[xOffsets[i].length];
                boolean shouldDecode = (passFlags & (1 << i)) != 0;
                if (shouldDecode) {
                    int[] perm = StreamViewer.readPermutation(f, surrogate, passGroups[i][j].length, passGroups[i][j].length / 64);
                    // A short permutation or any entry outside the table range stops decoding;
                    // with 64 offsets, perm[k] = 70 throws.
                    if (perm == null || perm.length < passGroups[i][j].length) {
                        throw new IOException("Invalid pass group permutation");
                    }
                    for (int k = 0; k < passGroups[i][j].length; k++) {
                        int p = perm[k];
                        if (p < 0 || p >= xOffsets[i].length || p >= yOffsets[i].length) {
                            throw new IOException("Invalid pass group permutation");
                        }
                        int x = xOffsets[i][p];
                        int y = yOffsets[i][p];
                        passGroups[i][j][k] = new IntPoint(x, y);
                    }
                } else {
                    // Unset components keep the table's stored order.
                    for (int k = 0; k < passGroups[i][j].length; k++) {
                        int x = xOffsets[i][k];
                        int y = yOffsets[i][k];
                        passGroups[i][j][k] = new IntPoint(x, y);
                    }
                }
            }
        }

        // Example: 2 histograms and 3 passes give 495 * 2 * 3 = 2970.
        final int lastPassAdjustedSize = 495 * frameInfo.getHfGlobal().histogramCount * frameInfo.getFrameData().passes.count;
        entropyDecoder = new HyperlinkLabel(f, lastPassAdjustedSize);
    }
}
