/*
 * Hands out a tile's code blocks in sets through nextBlockSet, with component entries as the outer
 * loop, then rows, columns and levels. The constructor takes the Tile at layerIndex from the
 * reader's cache and builds, for each entry of its components, every level's precinct rectangle
 * scaled by a power of two, plus that entry's smallest scaled size and largest precinct counts.
 * nextBlockSet steps a position grid in units of the smallest size. At each position, every level
 * whose rectangle starts there yields header.depth sets of the code blocks with the matching
 * precinctNumber. Loop indexes live in fields, so each call resumes right after the last set
 * returned.
 */
package app.jpeg2000.block;

import java.awt.Rectangle;
import java.util.List;

import org.jpedal.decode.ObjectReader;
import org.jpedal.decode.LiteralStringParser;
import org.jpedal.image.codec.tiles.ImageGrid;
import org.jpedal.util.Tile;
import org.jpedal.util.TileComponent;
import org.jpedal.util.TileGrid;

/**
 * 將碼塊遍歷按 分量-位置-解析度-層 順序構造
 * Constructs code block traversal in component-position-resolution-layer order
 */
public final class PrecinctBlockIterator implements BlockIterator {

    private final Tile resolution;
    private final int maxLevel;
    private final int precinctCount;
    private final PrecinctGrid blockLayout;

    /**
     * Resume state for nextBlockSet. Each inner index resets to 0 when the loop around it
     * advances.
     */
    private int precinctIndex;
    private int blockIndex;
    private int outputCount;
    private int columnIndex;
    private int rowIndex;

    public PrecinctBlockIterator(final ObjectReader reader, final int layerIndex) {
        final ImageGrid decodeParams = reader.grid;

        this.resolution = (Tile) reader.objectCache.get(layerIndex);
        // Holds header.depth, the number of sets per matching position and level; the level index
        // is bounded by header.maxLevel instead.
        this.maxLevel = this.resolution.header.depth;
        // nextBlockSet indexes both resolution.components and blockLayout.precincts up to this
        // count, so both need at least numComponents entries.
        this.precinctCount = decodeParams.numComponents;
        this.blockLayout = buildPrecinctGrid(this.resolution);
    }

    @Override
    public final LiteralStringParser nextBlockSet() {
        // The loops run in this order, outermost first: precinct index, then row, then column,
        // then block index up to and including header.maxLevel.
        while (this.precinctIndex < this.precinctCount) {
            final TileComponent rowBounds = (TileComponent) this.resolution.components.get(this.precinctIndex);
            final LayerBounds bounds = this.blockLayout.precincts[this.precinctIndex];
            final int lastBlockIndex = this.resolution.header.maxLevel;

            while (this.rowIndex < bounds.maxHeight) {
                while (this.columnIndex < bounds.maxWidth) {
                    while (this.blockIndex <= lastBlockIndex) {
                        final TileGrid precinctEntry = (TileGrid) rowBounds.entries.get(this.blockIndex);
                        final Rectangle gridBlock = bounds.sizes[this.blockIndex];
                        int blockNumber = -1;

                        // A level counts here only when this position's pixel offset is a multiple
                        // of its rectangle size. With minX 32 and a level width of 128, columns 0,
                        // 4 and 8 pass. Column 4 gives a horizontal part of 128/128 = 1, while
                        // column 2 (offset 64) fails and the level is skipped.
                        if (this.columnIndex * bounds.minX % gridBlock.width == 0
                                && this.rowIndex * bounds.minY % gridBlock.height == 0) {
                            // Row-major precinct number. With a row offset of 256 over a height of
                            // 128, numPrecinctsWide 3 and a column part of 1, the number is 2*3 +
                            // 1 = 7.
                            blockNumber = (this.rowIndex * bounds.minY / gridBlock.height * precinctEntry.layout.numPrecinctsWide)
                                    + (this.columnIndex * bounds.minX / gridBlock.width);
                        }

                        if (blockNumber == -1) {
                            this.blockIndex++;
                            continue;
                        }

                        // One position gives maxLevel sets in a row, numbered 0 to maxLevel-1 in
                        // blockSet.index. After that the count resets and the block index moves on.
                        // When maxLevel is 0, no set is ever returned.
                        if (this.outputCount < this.maxLevel) {
                            final LiteralStringParser blockSet = new LiteralStringParser();
                            blockSet.index = this.outputCount;

                            // Takes, from every band of this level, the code blocks whose
                            // precinctNumber matches. All sets built at one position and level
                            // list the same blocks and differ only in index.
                            for (final Object preBand : precinctEntry.bands) {
                                for (final CodeBlock candidate : (List<CodeBlock>) ((TileBand) preBand).blocks) {
                                    if (candidate.precinctNumber == blockNumber) {
                                        blockSet.blocks.add(candidate);
                                    }
                                }
                            }

                            // blockIndex is left as it is, so the next call returns to the same
                            // level and position and builds the set with the next index.
                            this.outputCount++;
                            return blockSet;
                        }
                        this.outputCount = 0;
                        this.blockIndex++;
                    }

                    this.blockIndex = 0;
                    this.columnIndex++;
                }

                this.columnIndex = 0;
                this.rowIndex++;
            }

            this.rowIndex = 0;
            this.precinctIndex++;
        }

        // precinctIndex is never reset, so once it reaches precinctCount every later call also
        // returns null.
        return null;
    }

    /**
     * For each precinct, the level r rectangle is layout.precinctWidth by layout.precinctHeight scaled by 2^(maxLevel-r). With maxLevel=2 and
     * precinctWidth=32 at every level, the widths are 128, 64 and 32 for r=0, 1 and 2.
     */
    private static PrecinctGrid buildPrecinctGrid(final Tile resolution) {
        // Entries are counted from components.size() here, while nextBlockSet uses numComponents.
        final int precinctCount = resolution.components.size();
        int minWidth = Integer.MAX_VALUE;
        int minHeight = Integer.MAX_VALUE;
        int maxWidth = 0;
        int maxHeight = 0;
        final LayerBounds[] precincts = new LayerBounds[precinctCount];

        for (int p = 0; p < precinctCount; p++) {
            final TileComponent ch = (TileComponent) resolution.components.get(p);
            final int maxBlocks = resolution.header.maxLevel + 1;
            final Rectangle[] blockSizes = new Rectangle[maxBlocks];
            int precMinW = Integer.MAX_VALUE;
            int precMinH = Integer.MAX_VALUE;
            int precMaxW = 0;
            int precMaxH = 0;
            int mult = 1;

            // Levels run from header.maxLevel down to 0 while mult doubles, so level maxLevel
            // keeps its precinct size and level 0 is scaled by 2^maxLevel.
            for (int r = maxBlocks - 1; r >= 0; r--) {
                final TileGrid rs = (TileGrid) ch.entries.get(r);
                final int mw = mult * rs.layout.precinctWidth;
                final int mh = mult * rs.layout.precinctHeight;

                // The smallest scaled width and height become minX and minY, the pixel step
                // between adjacent columns and rows in nextBlockSet.
                precMinW = Math.min(precMinW, mw);
                precMinH = Math.min(precMinH, mh);
                // maxWidth and maxHeight are the largest numPrecinctsWide and numPrecinctsHigh. They bound the column and
                // row loops.
                precMaxW = Math.max(precMaxW, rs.layout.numPrecinctsWide);
                precMaxH = Math.max(precMaxH, rs.layout.numPrecinctsHigh);

                blockSizes[r] = new Rectangle(mw, mh);
                mult <<= 1;
            }

            minWidth = Math.min(minWidth, precMinW);
            minHeight = Math.min(minHeight, precMinH);
            maxWidth = Math.max(maxWidth, precMaxW);
            maxHeight = Math.max(maxHeight, precMaxH);

            final LayerBounds pb = new LayerBounds();
            pb.sizes = blockSizes;
            pb.minX = precMinW;
            pb.minY = precMinH;
            pb.maxHeight = precMaxH;
            pb.maxWidth = precMaxW;
            precincts[p] = pb;
        }

        final PrecinctGrid result = new PrecinctGrid();
        result.precincts = precincts;
        return result;
    }
}
