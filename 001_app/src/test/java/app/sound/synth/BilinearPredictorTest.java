/*
 * Checks BilinearPredictor on a ramp where each sample is twice its index. The 4x4 block it writes
 * must be the rounded mean of each sample and the one four places after it.
 */
package app.sound.synth;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class BilinearPredictorTest {

    @Test
    void halfSampleOffsetAveragesNeighboursRoundingUp() {
        final short[] samples = new short[21];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = (short) (2 * i);
        }
        final BlockWriter dst = new BlockWriter(16);
        new BilinearPredictor(4, 4).predictBlock(new ShortPointer(samples, 0), 0, 4, 0, dst, 0);
        // For example, i = 1 gives (128 + 640 + 64) >> 7 = 832 >> 7 = 6 = 2 * 1 + 4.
        for (int i = 0; i < 16; i++) {
            // the sample below: (2i * 64 + (2i + 8) * 64 + 64) >> 7
            assertEquals(2 * i + 4, dst.get(i));
        }
    }
}
