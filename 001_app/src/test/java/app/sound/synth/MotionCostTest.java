/*
 * Checks MotionCost.errorCost: it halves each difference, looks the halves up in row and column
 * cost tables centred on a pointer, and scales the sum by the error-per-bit value with rounding.
 */
package app.sound.synth;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class MotionCostTest {

    @Test
    void errorCostLooksUpHalvedDifferencesAroundTheCentreAndScalesByErrorPerBit() {
        final short[] rows = {40, 30, 0, 10, 20};
        final short[] cols = {7, 5, 0, 3, 9};
        // Both pointers start at index 2, so halved differences from -2 to 2 stay inside the
        // five-entry tables.
        final ShortPointer[] costs = {new ShortPointer(rows, 2), new ShortPointer(cols, 2)};
        // row diff -4 -> rows[0] = 40, col diff 3 -> cols[3] = 3: (43 * 100 + 128) >> 8 = 17
        assertEquals(17, MotionCost.errorCost(-4, 3, costs, 100));
        // 1 halves to 0 and 0 stays 0, so both lookups hit the zero centre entries and the cost is
        // 0.
        assertEquals(0, MotionCost.errorCost(1, 0, costs, 100));
    }
}
