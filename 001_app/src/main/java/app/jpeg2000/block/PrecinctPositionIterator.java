/*
 * Hands out a tile's code blocks in sets through nextBlockSet, with position as the outer loop:
 * row, then column, then component entry, then level. The constructor takes the Tile at levelIdx
 * from the reader's cache and builds one PrecinctTable. The table holds each entry's scaled
 * precinct size per level, plus the smallest size and largest precinct counts over all entries.
 * Every entry therefore shares one step size and one grid extent. Loop indexes live in fields, so
 * each call resumes right after the last set returned.
 */
package app.jpeg2000.block;

import java.util.List;

import org.jpedal.decode.ObjectReader;
import org.jpedal.decode.LiteralStringParser;
import org.jpedal.o.c.mask.PrecinctSizes;
import org.jpedal.image.codec.tiles.ImageGrid;
import org.jpedal.util.Tile;
import org.jpedal.util.TileComponent;
import org.jpedal.util.TileGrid;

/**
 * 將碼塊遍歷以 位置-分量-解析度-層 順序構造
 * Constructs code block traversal in position-component-resolution-layer order
 */
public final class PrecinctPositionIterator implements BlockIterator {

    private final Tile resolution;
    private final int outputLimit;
    private final int precinctCount;
    private final PrecinctTable precinctTable;

    /**
     * Resume state for nextBlockSet. An inner index resets to 0 when the loop around it advances.
     */
    private int outputCount;
    private int blockIndex;
    private int precinctIndex;
    private int tileColumn;
    private int tileRow;

    /**
     * Refers to the same table as precinctTable, and nextBlockSet reads through both names.
     */
    private final PrecinctTable currentTable;

    private final int maxLevel;

    public PrecinctPositionIterator(final ObjectReader reader, final int levelIdx) {

        final ImageGrid dp = reader.grid;

        this.resolution = (Tile) reader.objectCache.get(levelIdx);
        // Holds header.depth, the number of sets returned for each matching position and level.
        this.outputLimit = this.resolution.header.depth;
        this.precinctCount = dp.numComponents;
        this.maxLevel = this.resolution.header.maxLevel;

        // buildPrecinctTable reads this.precinctCount, so the count must be set before this call.
        // resolution.components needs at least that many entries.
        this.precinctTable = buildPrecinctTable(this.resolution, this.maxLevel);
        this.currentTable = this.precinctTable;
    }

    @Override
    public final LiteralStringParser nextBlockSet() {
        while (this.tileRow < this.currentTable.maxHeight) {
            while (this.tileColumn < this.currentTable.maxWidth) {
                while (this.precinctIndex < this.precinctCount) {
                    final TileComponent rowBounds = (TileComponent) this.resolution.components.get(this.precinctIndex);

                    while (this.blockIndex <= this.maxLevel) {
                        final TileGrid precinctEntry = (TileGrid) rowBounds.entries.get(this.blockIndex);
                        // Holds {width, height} of this entry's precinct at this level, scaled by
                        // 2^(maxLevel - blockIndex).
                        final int[] gridSize = this.precinctTable.precincts[this.precinctIndex].sizes[this.blockIndex];
                        int blockNumber = -1;

                        // With a shared minY of 16 and a level height of 64, rows 0, 4 and 8
                        // match. Row 4 gives 4*16/64 = 1, so with numPrecinctsWide 2 and a column
                        // part of 0 the precinct number is 1*2 + 0 = 2.
                        if (this.tileColumn * this.currentTable.minX % gridSize[0] == 0
                                && this.tileRow * this.currentTable.minY % gridSize[1] == 0) {
                            blockNumber = (this.tileRow * this.currentTable.minY / gridSize[1] * precinctEntry.layout.numPrecinctsWide)
                                    + (this.tileColumn * this.currentTable.minX / gridSize[0]);
                        }

                        if (blockNumber == -1) {
                            this.blockIndex++;
                            continue;
                        }

                        // One position gives outputLimit sets in a row, numbered from 0 in
                        // blockSet.index. After that the count resets and the block index advances. A
                        // limit of 0 gives no sets.
                        if (this.outputCount < this.outputLimit) {
                            final LiteralStringParser blockSet = new LiteralStringParser();
                            blockSet.index = this.outputCount;

                            // Takes, from every band of this level, the code blocks whose
                            // precinctNumber equals blockNumber. All sets built at one position
                            // and level list the same blocks and differ only in index.
                            for (final Object preBand : precinctEntry.bands) {
                                for (final CodeBlock candidate : (List<CodeBlock>) ((TileBand) preBand).blocks) {
                                    if (candidate.precinctNumber == blockNumber) {
                                        blockSet.blocks.add(candidate);
                                    }
                                }
                            }

                            // blockIndex is not advanced before returning, so the next call builds
                            // the set for the same level and position with the next index.
                            this.outputCount++;
                            return blockSet;
                        }
                        this.outputCount = 0;
                        this.blockIndex++;

                    }

                    this.blockIndex = 0;
                    this.precinctIndex++;
                }

                this.precinctIndex = 0;
                this.tileColumn++;
            }

            this.tileColumn = 0;
            this.tileRow++;

        }

        // tileRow is never reset, so after the last row every further call also returns null.
        return null;

    }

    /**
     * Level r stores layout.precinctWidth and layout.precinctHeight scaled by 2^(maxLevel-r) as {width, height}. With maxLevel=1,
     * level 0 is doubled and level 1 is unscaled.
     */
    private PrecinctTable buildPrecinctTable(final Tile resolution, final int maxLevel) {
        // Holds one PrecinctSizes per component entry, in the order of resolution.components.
        final PrecinctSizes[] pixelMaps = new PrecinctSizes[this.precinctCount];

        int mixX = Integer.MAX_VALUE;
        int mixY = Integer.MAX_VALUE;

        int maxX = 0;
        int maxY = 0;
        for (int b = 0; b < this.precinctCount; b++) {
            final TileComponent ch = (TileComponent) resolution.components.get(b);
            final int maxM = maxLevel + 1;
            final int[][] nb = new int[maxM][2];

            int mxX = Integer.MAX_VALUE;
            int mxY = Integer.MAX_VALUE;
            int maX = 0;
            int maY = 0;
            int mult = 1;
            // Levels run from maxLevel down to 0 while mult doubles. With maxLevel 2 and a
            // precinct width of 32 at every level, nb holds widths 128, 64 and 32 for levels 0, 1
            // and 2.
            int r = maxLevel;
            for (; r >= 0; r--) {
                final TileGrid rs = (TileGrid) ch.entries.get(r);

                final int mw = mult * rs.layout.precinctWidth;

                final int mh = mult * rs.layout.precinctHeight;

                mxX = Math.min(mxX, mw);
                mxY = Math.min(mxY, mh);

                maX = Math.max(maX, rs.layout.numPrecinctsWide);
                maY = Math.max(maY, rs.layout.numPrecinctsHigh);

                nb[r][0] = mw;
                nb[r][1] = mh;

                mult <<= 1;
            }

            // Minima and maxima are taken over all entries, so the grid steps by the smallest
            // scaled precinct of any entry and spans the largest precinct count of any.
            mixX = Math.min(mixX, mxX);
            mixY = Math.min(mixY, mxY);

            maxX = Math.max(maxX, maX);
            maxY = Math.max(maxY, maY);

            pixelMaps[b] = new PrecinctSizes();
            pixelMaps[b].sizes = nb;
        }

        final PrecinctTable pt = new PrecinctTable();
        pt.precincts = pixelMaps;
        pt.minX = mixX;
        pt.minY = mixY;
        pt.maxWidth = maxX;
        pt.maxHeight = maxY;

        return pt;
    }
}
