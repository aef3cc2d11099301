/*
 * Reads the Passes bundle from an ImageShower; the no-argument constructor gives a single pass
 * with empty arrays.
 */
package jpegxl.codec;

import java.io.IOException;

/** The frame header's Passes bundle: pass count, the downsampling each pass ends, and pass shifts. */
final class ModularHeader {

    final int count;
    final int[] shift;
    final int[] downsample;
    final int[] lastPass;

    ModularHeader() {
        count = 1;
        shift = new int[0];
        downsample = new int[0];
        lastPass = new int[0];
    }

    ModularHeader(final ImageShower f) throws IOException {
        // count is 1 to 4, or 4 plus 3 bits. A single pass reads nothing further, so all three
        // arrays stay empty.
        count = f.readU32(1, 0, 2, 0, 3, 0, 4, 3);
        final int downsampleCount = count == 1 ? 0 : f.readU32(0, 0, 1, 0, 2, 0, 3, 1);
        // One 2-bit shift is read per pass except the last; for example, count 3 reads two shifts.
        shift = new int[count - 1];
        for (int i = 0; i < shift.length; i++) {
            shift[i] = f.readBits(2);
        }
        downsample = new int[downsampleCount];
        for (int i = 0; i < downsampleCount; i++) {
            downsample[i] = f.readU32(1, 0, 2, 0, 4, 0, 8, 0);
        }
        lastPass = new int[downsampleCount];
        for (int i = 0; i < downsampleCount; i++) {
            lastPass[i] = f.readU32(0, 0, 1, 0, 2, 0, 0, 3);
        }
    }
}
