package app.sound.synth;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class SadFunctionsTest {

    private static SamplePointer over(final short[] samples) {
        // Treats the relative offset as an array index.
        return relative -> samples[relative];
    }

    @Test
    void sadSumsAbsoluteDifferencesRowByRowAtEachStrideAndShiftsTheReference() {
        // source 4x4 at stride 4; reference at stride 6, two spare columns at the right
        final short[] src = new short[16];
        final short[] ref = new short[24];
        for (int i = 0; i < 16; i++) {
            src[i] = (short) i;
        }
        for (int r = 0; r < 4; r++) {
            for (int c = 0; c < 6; c++) {
                // ref[r * 6 + c + 1] = r * 4 + c = src[r * 4 + c]. A stride of 6 leaves room for
                // offset 2 plus column 3.
                ref[r * 6 + c] = (short) (r * 4 + c - 1);
            }
        }
        // ref shifted by one column equals src: each sample is one less at offset 0, equal at 1, one more at 2
        assertEquals(16, SadFunctions.sad4x4.apply(over(src), 4, over(ref), 6));
        final int[] results = new int[3];
        // Results hold the sums at reference column offsets 0, 1 and 2.
        SadFunctions.sad4x4x3.apply(over(src), 4, over(ref), 6, results);
        assertArrayEquals(new int[] {16, 0, 16}, results);
    }
}
