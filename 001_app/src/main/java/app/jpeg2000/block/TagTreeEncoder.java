package app.jpeg2000.block;

/**
 * JPEG2000 標簽樹編碼器 用於生成包頭數據
 * JPEG2000 tag tree encoder
 * Used for generating packet header data
 */
public final class TagTreeEncoder {

    /** 樹的各級 / tree levels */
    private final IndexGrid[] levels;

    /** 最後得到的值 / Value left when the tree was fully descended */
    private int lastValue;

    /** 當前樹深度 / Current tree depth */
    private int currentLevel;

    /**
     * 初始化標簽樹
     * Initializes the tag tree
     *
     * @param w 寬度 / width
     * @param h 高度 / height
     */
    public TagTreeEncoder(int w, int h) {
        // maximum depth required depends on max width and height but need at least 1
        // 所需的最大深度取決於最大寬度和高度，但至少需要 1

        final int mbits = Math.max(w, h);
        // The level count is ceil(log2(max(w,h)))+1. For example, 4x4 gives 3 levels: 4x4, 2x2 and
        // 1x1.
        int levelCount1 = 1;
        int shift1 = 0;
        while (mbits > levelCount1) {
            levelCount1 <<= 1;
            shift1++;
        }

        final int levels1 = shift1 + 1;

        this.levels = new IndexGrid[levels1];

        for (int i = 0; i < levels1; i++) {
            // Cells are not filled here. encodeValue treats -1 as an unset cell.
            final IndexGrid levelIG = new IndexGrid(w, h);
            this.levels[i] = levelIG;
            w = w + 1 >> 1;
            h = h + 1 >> 1;
        }

    }

    /**
     *
     * @param x x position
     * @param y y position
     */
    public final void encodeValue(int x, int y) {
        // follow tree back up till a set value is found
        // 按照樹向上直到找到已設置的值
        IndexGrid[] store = this.levels;
        int v = 0;
        int i = 0;

        for (int n = store.length; i < n; i++) {

            final IndexGrid si = store[i];
            final int si_w = si.width;
            final int ptr = x + (y * si_w);

            final int t = si.cells[ptr];
            // The search stops at the first set cell. Pointers are recorded only on the unset
            // levels below it.
            if (t != -1) {
                v = t;
                break;
            }

            // ok so mark and move up
            // ok 所以，標記並上移
            si.cursor = ptr;
            x >>= 1;
            y >>= 1;
        }

        //set value at last marked level
        //在最後標記的級別設置值
        i--;
        IndexGrid ig = this.levels[i];
        ig.cells[ig.cursor] = v;
        this.currentLevel = i;
        // lastValue holds 0 until ascend passes level 0.
        this.lastValue = 0;
    }

    /**
     * Increment the level value
     * 增加級別值
     */
    public final void increment() {
        final IndexGrid ig = this.levels[this.currentLevel];
        ig.cells[ig.cursor]++;
    }

    /**
     * copy the current value one level down the tree
     * 將當前值複製到下一個級別
     *
     * @return false when level 0 has been passed
     */
    public final boolean ascend() {
        // The value moves toward level 0 one level per call.
        final int level = this.currentLevel;
        final IndexGrid ig0 = this.levels[level];
        final int v = ig0.cells[ig0.cursor];

        final int level2 = level - 1;
        if (level2 < 0) {
            // lastValue changes only once level 0 has been passed.
            this.lastValue = v;
            return false;
        } else {
            this.currentLevel = level2;

            final IndexGrid ig = this.levels[level2];//work down tree back to level 0
            //下樹到零水平
            ig.cells[ig.cursor] = v;
            return true;
        }

    }

    /**
     * get the value stored when the tree was fully descended
     * 獲取完全下樹時保存的值
     *
     * @return last value
     */
    public final int getLastValue() {
        return this.lastValue;
    }
}
