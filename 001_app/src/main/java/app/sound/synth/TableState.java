/*
 * Holds band and context statistics in boxed maps and int arrays, and update runs each of them
 * through Transform.apply with a table and a kernel. For map-backed state, one step copies the map
 * into the 14-int scratch buffer or a cached per-row array, calls Transform.apply on it, then
 * writes it back. The maps keep values between calls, while scratch and the row cache are reused
 * working buffers. bigCoefs and smallCoefs each hold two buffers, of 2048 and 512 entries.
 */
package app.sound.synth;

import java.util.HashMap;
import java.util.function.Function;

final class TableState {

    final Coef[] bigCoefs = new Coef[2];
    final Coef[] smallCoefs = new Coef[2];
    /**
     * Keys 0 and 1, each mapping a band ordinal to a level; bands that are absent read as 0.
     */
    final HashMap perBandLevels = new HashMap<>();
    final int[][] bandCounts;
    /**
     * Two levels keyed by Order.secondary, with each leaf a map of context values.
     */
    final HashMap contextMaps;
    final HashMap lastValues;
    final int[][][][] contextWeights;
    /**
     * Per-row int arrays reused by loadRow and storeRow.
     */
    private final HashMap stateCache;
    /**
     * loadScratch indexes this buffer by key, so keys must be below 14.
     */
    private final int[] scratch;

    TableState() {
        this.bandCounts = new int[2][Band.count];
        this.contextMaps = new HashMap<>();
        this.lastValues = new HashMap<>();
        this.contextWeights = new int[4][8][3][Dims.length];
        this.stateCache = new HashMap<>();
        this.scratch = new int[14];
        initPair(bigCoefs, 2048);
        initPair(this.smallCoefs, 512);
        int[] ids = {0, 1};
        for (int i = 0; i < 2; i++) {
            int i1 = ids[i];
            perBandLevels.put(i1, new HashMap<>());
        }
        int[] keys;
        int length = (keys = Order.secondary).length;
        for (int i = 0; i < length; i++) {
            int i1 = keys[i];
            HashMap map = new HashMap<>();
            int[] innerKeys;
            int length1 = (innerKeys = Order.secondary).length;
            for (int i2 = 0; i2 < length1; i2++) {
                map.put(innerKeys[i2], new HashMap());
            }
            contextMaps.put(i1, map);
        }
    }

    private static void initPair(Coef[] pair, int size) {
        pair[0] = new Coef(size);
        pair[1] = new Coef(size);
    }

    /**
     * Refills the cached row for i from perBandLevels, reading absent bands as 0, and returns that
     * same array, so edits to it reach storeRow.
     */
    private int[] loadRow(int i) {
        int[] row = (int[]) stateCache.computeIfAbsent(i, (Function<Integer, int[]>) integer1 -> new int[Band.count]);
        HashMap map = (HashMap) perBandLevels.get(i);
        for (Band band : Band.all) {
            Integer integer = (Integer) map.get(band.ordinal());
            row[band.ordinal()] = integer == null ? 0 : integer.intValue();
        }
        return row;
    }

    /**
     * loadRow(i) must run first, because the row is taken only from the cache; values are written
     * back in Band.all order.
     */
    private void storeRow(int i) {
        HashMap map = (HashMap) perBandLevels.get(i);
        int i1 = 0;
        int[] row = (int[]) stateCache.get(i);
        for (Band band : Band.all) {
            map.put(band.ordinal(), row[i1++]);
        }
    }

    /**
     * Keys that are missing load as 0.
     */
    private void loadScratch(HashMap map) {
        int[] keys;
        int length = (keys = Order.secondary).length;
        for (int i = 0; i < length; i++) {
            Integer integer = keys[i];
            Integer integer1 = (Integer) map.get(integer);
            this.scratch[integer.intValue()] = integer1 == null ? 0 : integer1.intValue();
        }
    }

    private void storeScratch(HashMap map) {
        int i = 0;
        int[] keys;
        int length = (keys = Order.secondary).length;
        for (int i1 = 0; i1 < length; i1++) {
            map.put(keys[i1], this.scratch[i++]);
        }
    }

    /**
     * Runs in a fixed order: every context map pair, then lastValues through kernelA and kernelE
     * within one load and store, then rows 1 and 0, then the two bandCounts arrays.
     */
    final void update(SidePanel panel) {
        Cursor kernel = Kernels.kernelA;
        int[] rows;
        int length = (rows = Order.primary).length;
        for (int i = 0; i < length; i++) {
            int i1 = rows[i];
            int[] cols;
            int length1 = (cols = Order.primary).length;
            for (int i2 = 0; i2 < length1; i2++) {
                int i3 = cols[i2];
                loadScratch((HashMap) ((HashMap) contextMaps.get(Integer.valueOf(i1))).get(Integer.valueOf(i3)));
                Transform.apply(this.scratch, Coef.create(Order.tables[i1][i3]), kernel);
                storeScratch((HashMap) ((HashMap) contextMaps.get(Integer.valueOf(i1))).get(Integer.valueOf(i3)));
            }
        }
        loadScratch(lastValues);
        Transform.apply(this.scratch, panel.stream.tables.fieldA, kernel);
        Transform.apply(this.scratch, panel.stream.tables.fieldD, Kernels.kernelE);
        storeScratch(lastValues);
        int[] row1;
        Transform.apply(row1 = loadRow(1), panel.stream.tables.fieldB, Kernels.kernelB);
        storeRow(1);
        int[] row0;
        Transform.apply(row0 = loadRow(0), Kernels.kernelG, Kernels.kernelC);
        storeRow(0);
        // bandCounts are passed straight to Transform.apply, without a round trip through a map.
        Transform.apply(this.bandCounts[1], panel.stream.tables.fieldC, Kernels.kernelD);
        Transform.apply(this.bandCounts[0], Kernels.kernelH, Kernels.kernelD);
    }

}
