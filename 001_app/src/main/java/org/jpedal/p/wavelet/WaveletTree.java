/*
 * Builds a quadtree of minima over a grid of ints and encodes leaf values as bits by walking from
 * the root down to a leaf. The constructor copies the input into level 0 and then fills each
 * coarser level, where each node holds the minimum of its two-by-two block of children (fewer on
 * odd edges). passes keeps per-node progress, so repeated encode calls on one tree share state and
 * emit bits only for nodes not yet settled. Nodes are stored row-major at every level.
 */
package org.jpedal.p.wavelet;

import org.jpedal.decode.BitWriter;

public class WaveletTree {
    private final int width;
    private final int height;
    private int levels;
    private final int[][] values;
    private final int[][] passes;

    /**
     * h is the row count and w the column count; data must hold at least w*h values in row-major
     * order.
     */
    public WaveletTree(int h, int w, int[] data) {
        width = w;
        height = h;
        int dw = width;
        int dh = height;

        // encode indexes levels - 1, so it needs a non-empty grid.
        if (w == 0 || h == 0) {
            this.levels = 0;
        } else {
            this.levels = 1;

            // Halve both sizes, rounding up, until one root remains; e.g. 5 by 3 goes to 3 by 2, 2
            // by 1, then 1 by 1, giving levels = 4.
            while (dh != 1 || dw != 1) {
                dw = (dw + 1) >> 1;
                dh = (dh + 1) >> 1;
                this.levels++;
            }
        }

        this.values = new int[this.levels][];
        this.passes = new int[this.levels][];

        int vw = width;

        for (int i = 0; i < this.levels; i++) {
            this.values[i] = new int[h * vw];
            this.passes[i] = new int[h * vw];
            vw = (w + 1) >> 1;
        }

        for (int i = w * h - 1; i >= 0; i--) {
            this.values[0][i] = data[i];
        }

        this.buildLevels();
    }

    /* Compute higher levels of tree. */
    private void buildLevels() {
        /*
         * The value of a position is the minimum of its four
         * children.
         */

        for (int i = 0; i < this.levels - 1; i++) {
            // cw and ch are the level-i sizes rounded up; width 5 gives 5, 3, 2, 1 for i = 0 to 3.
            int cw = (width + (1 << i) - 1) >> i;
            int ch = (height + (1 << i) - 1) >> i;

            // Full pairs are visited from the last one back to the origin; each block's minimum
            // goes to parent (y/2, x/2) in a row of ceil(cw/2) nodes.
            for (int y = ((ch >> 1) << 1) - 2; y >= 0; y -= 2) {
                for (int x = ((cw >> 1) << 1) - 2; x >= 0; x -= 2) {
                    int a, b;
                    a = this.values[i][y * cw + x];
                    if (a >= this.values[i][y * cw + x + 1]) {
                        a = this.values[i][y * cw + x + 1];
                    }
                    b = this.values[i][(y + 1) * cw + x];
                    if (b >= this.values[i][(y + 1) * cw + x + 1]) {
                        b = this.values[i][(y + 1) * cw + x + 1];
                    }
                    if (a < b) {
                        b = a;
                    }
                    this.values[i + 1][((y >> 1) * (((cw + 1) >> 1))) + (x >> 1)] = b;
                }

				     /* trailing node for odd sized row */

                if ((cw % 2) != 0) {
                    // With odd width the last column has no partner, so its parent takes the
                    // minimum of just the two cells stacked vertically.
                    int a = this.values[i][y * cw + (cw >> 1 << 1)];
                    if (a >= this.values[i][(y + 1) * cw + (cw >> 1 << 1)]) {
                        a = this.values[i][(y + 1) * cw + (cw >> 1 << 1)];
                    }
                    this.values[i + 1][(y >> 1) * (((cw + 1) >> 1)) + (cw >> 1)] = a;
                }
            }

			     /* trailing row for odd sized height */
			 
            if ((ch % 2) != 0) {
                // With odd height the last row has no row below, so its pairs reduce horizontally
                // only.
                for (int x = ((cw >> 1) << 1) - 2; x >= 0; x -= 2) {
                    int a = this.values[i][(ch >> 1 << 1) * cw + x];
                    if (a >= this.values[i][(ch >> 1 << 1) * cw + x + 1]) {
                        a = this.values[i][(ch >> 1 << 1) * cw + x + 1];
                    }
                    this.values[i + 1][(ch >> 1) * (((cw + 1) >> 1)) + (x >> 1)] = a;
                }
                if ((cw % 2) != 0) {
                    // The corner cell of an odd-by-odd level has no siblings and is copied up
                    // unchanged.
                    this.values[i + 1][(ch >> 1) * (((cw + 1) >> 1)) + (cw >> 1)] = this.values[i][(ch >> 1 << 1) * cw + (cw >> 1 << 1)];
                }
            }
        }
    }

    /* Encode the value of leaf (qi, qj), walking from the root down and writing one bit per step. */
    public void encode(int qi, int qj, BitWriter lbio) {
        // Start at the root; path is the count of thresholds already coded, resumed from the
        // root's stored progress.
        int i = this.levels - 1;

        int path = this.passes[i][0];

        while (true) {
            // Index of the level-i ancestor of row qi, column qj, using that level's rounded-up
            // width.
            int qk = (qi >> i) * (((width + (1 << i) - 1)) >> i) + (qj >> i);

            if (this.passes[i][qk] > path) {
                path = this.passes[i][qk];    /* resume from the state stored at this node */
            }

            // Writes 0 for each threshold below the node's value and 1 on reaching it; e.g. value
            // 2 from path 0 gives bits 0, 0, 1, then the next pass sets path to 1028, so later
            // calls emit nothing for this node.
            while (1028 > path) {/* find new information, if any */
                if (this.values[i][qk] > path) {
                    lbio.writeBit(0);        /* no new information */
                    path++;
                } else if (this.values[i][qk] == path) {
                    lbio.writeBit(1);        /* new information */
                    path++;
                } else {
                    path = 1028;            /* value already known */
                    break;
                }
            }

            this.passes[i][qk] = path;    /* remember state reached at this node */

            // i is decremented here; the walk ends once the leaf at level 0 has been coded.
            if (0 < i--) {
                path = ((path < this.values[i + 1][qk]) ? path : this.values[i + 1][qk]);    /* children start at no more than the parent's value */
            } else {
                return;
            }
        }
    }
}
