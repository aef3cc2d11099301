package app.jpeg2000.block;

/**
 * JPEG2000 標簽樹解碼器
 * 用於解碼包頭信息
 * <p>
 * JPEG2000 tag tree decoder
 * Used for decoding packet header information
 */
public final class TagTreeDecoder {

    /** 樹的各級 / tree levels */
    private final IndexGrid[] levels;

    /** 當前樹深度 / Current tree depth */
    private int currentLevel;

    /**
     * 初始化標簽樹，所有節點設為初始值
     * @param w 寬度
     * @param h 高度
     * @param v 初始值
     */
    public TagTreeDecoder(int w, int h, final int v) {
        //maximum depth required depends on max width and height but need at least 1
        //所需的最大深度取決於最大寬度和高度，但至少需要 1

        final int mbits = Math.max(w, h);
        // This loop gives levels = ceil(log2(max(w,h)))+1. For example, 5x3 needs 4 levels: 5x3,
        // 3x2, 2x1 and 1x1. A 1x1 or 0x0 tree gets a single level.
        int levelCount = 1;
        int shift = 0;
        while (mbits > levelCount) {
            levelCount <<= 1;
            shift++;
        }
        levelCount = shift + 1;
        this.levels = new IndexGrid[levelCount];

        for (int i = 0; i < levelCount; i++) {
            final IndexGrid levelIG = new IndexGrid(w, h);

            final int maxKr = w * h;
            for (int j = 0; j < maxKr; j++) {
                // 255 marks a removed node. If v is 255, every lookup stops at level 0 and returns
                // true.
                levelIG.cells[j] = v;
            }
            this.levels[i] = levelIG;

            w = w + 1 >> 1;
            h = h + 1 >> 1;
        }

    }

    /**
     * Check that no value on the path up the tree is greater than threshold
     * 檢查路徑上的值是否都不大於閾值
     *
     * @param x x position
     * @param y y position
     * @param threshold threshold
     * @return true if no value greater than threshold was found
     */
    public final boolean isValueAtMost(int x, int y, final int threshold) {
        // follow tree back up till encounter th
        // 按照樹回到樹的頂端
        int i = 0;
        IndexGrid[] store = this.levels;
        for (int n = store.length; i < n; i++) {

            final IndexGrid si = store[i];
            final int si_w = si.width;
            // The pointer is recorded at every level visited. propagateValue, setLeafValue and
            // removeLeaf all rely on these pointers from the last call.
            final int ptr = x + (y * si_w);
            si.cursor = ptr;//mark level at this point
                //標記 此點的標記

            final int t = si.cells[ptr];
            if (t == 255) {
                break;//stop at end
            //在結束時停止
            } else if (t > threshold) {
                this.currentLevel = i;
                propagateValue();
                return false;//stop
            }

            //prepare for next level
            //為下一級做準備
            x >>= 1;
            y >>= 1;
        }

        // currentLevel is left at the last level checked. When level 0 already holds 255, it
        // becomes -1.
        this.currentLevel = i - 1;
        return true;
    }

    /**
     * Set the leaf value to v + 1
     * 將葉值設置為 v + 1
     *
     * @param v value
     */
    public final void setLeafValue(final int v) {
        final IndexGrid ig = this.levels[this.currentLevel];//get level
        //獲得等級
        ig.cells[ig.cursor] = v + 1;
        propagateValue();
    }

    /**
     * copy the current level's value to all lower levels
     * 將當前級別的值複製到所有更低級別
     */
    private void propagateValue() {
        int level = this.currentLevel;
        IndexGrid ig = this.levels[level];
        final int v = ig.cells[ig.cursor];

        // Only the cells at the recorded pointers are overwritten, one per level.
        while (--level >= 0) {//work down tree back to level 0
            //下樹到零水平
            ig = this.levels[level];

            ig.cells[ig.cursor] = v;
        }

    }

    /**
     * remove leaf and go down a level
     * 取出葉子並移動到下一個級別
     *
     * @return false if not enough levels
     */
    public final boolean removeLeaf() {
        // The current cell is marked 255 so later lookups stop there. At level 0 this returns
        // false and leaves currentLevel unchanged.
        int level = this.currentLevel;
        IndexGrid ig = this.levels[level];
        final int v = ig.cells[ig.cursor];
        ig.cells[ig.cursor] = 255;//end (matched by setLeafValue +1)

        level--;
        if (level < 0) {
            return false;
        } else {
            this.currentLevel = level;
            ig = this.levels[level];//work down tree back to level 0
            ig.cells[ig.cursor] = v;
            return true;
        }

    }
}
