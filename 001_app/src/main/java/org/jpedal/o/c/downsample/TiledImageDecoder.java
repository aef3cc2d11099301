/*
 * Walks the code blocks of one cached tile for a block decoder, and separately shrinks decoded
 * 8-bit and 1-bit image buffers by an integer factor. The constructor works out, for each level,
 * the largest precinct count over all components. nextBlockSet then resumes a level, precinct row,
 * component and index loop from four fields, returning one block set per call and null when done.
 * The static downsample averages factor by factor blocks of 8-bit samples or palette colours, or
 * turns 1-bit data into coverage grey through a bit counter and lookup table. It may then expand
 * that grey to RGBA using two colours, and may convolve the result with a kernel from Settings.
 */
package org.jpedal.o.c.downsample;

import app.jpeg2000.block.BlockIterator;
import app.jpeg2000.block.CodeBlock;
import app.jpeg2000.block.TileBand;

import java.util.List;

import org.jpedal.color.DefaultColorSpace;
import org.jpedal.color.PdfColorSpace;
import org.jpedal.config.Settings;
import org.jpedal.decode.LiteralStringParser;
import org.jpedal.decode.ObjectReader;
import org.jpedal.imaging.data.ImageMode;
import org.jpedal.imaging.data.ImageBuffer;
import org.jpedal.util.Tile;
import org.jpedal.util.TileComponent;
import org.jpedal.util.TileGrid;

/**
 * Block iterator - iterates in level, row, layer order. Also holds the static image downsampling code.
 */
public class TiledImageDecoder implements BlockIterator {

    /**
     * Fetched from the reader's object cache at startTile; its components and their per-level
     * TileGrid entries are what nextBlockSet walks.
     */
    private final Tile image;
    /**
     * Taken from the tile header; nextBlockSet returns this many block sets, indexed 0 to depth-1,
     * for each level, precinct row and component before moving on.
     */
    private final int depth;
    /**
     * Component count from the reader's grid; every index below it must exist in image.components.
     */
    private final int layerCount;
    private final int maxLevel;
    /**
     * For each level, the largest numPrecincts of any component that has an entry at that level;
     * it bounds the precinct row loop.
     */
    private final int[] levelSizes;

    /**
     * Iteration cursor: tileIndex, currentLevel, layerIndex and tileRow together record where
     * nextBlockSet stopped, so each call resumes from the next position instead of restarting.
     */
    private int tileIndex;
    private int currentLevel;
    private int layerIndex;
    private int tileRow;

    public TiledImageDecoder(final ObjectReader data, final int startTile) {
        // The cached object must be a Tile, or the cast throws ClassCastException.
        this.image = (Tile) data.objectCache.get(startTile);
        this.depth = image.header.depth;
        this.layerCount = data.grid.numComponents;
        this.maxLevel = image.header.maxLevel;
        // maxLevel is inclusive, hence maxLevel + 1 slots.
        this.levelSizes = new int[maxLevel + 1];

        for (int level=0;level<=maxLevel;level++) {
            int maxBlocks = 0;
            // Reuses the layerIndex field as the loop counter, which is why it is set back to 0
            // below before the first nextBlockSet call.
            for (layerIndex=0;layerIndex<layerCount;layerIndex++) {
                final TileComponent component = (TileComponent) image.components.get(layerIndex);
                final List entriest = component.entries;
                // Components with fewer levels contribute nothing to this level.
                if (level < entriest.size()) {
                    final TileGrid tile = (TileGrid) entriest.get(level);
                    maxBlocks = Math.max(maxBlocks, tile.layout.numPrecincts);
                }
            }
            // E.g. two components with 4 and 6 precincts at level 2 give levelSizes[2] = 6; a
            // level that no component has gives 0, so nextBlockSet passes straight over it.
            levelSizes[level] = maxBlocks;
        }
        this.currentLevel = 0;
        // Must be reset because the loop above left it equal to layerCount; tileIndex and tileRow
        // start at Java's default 0.
        this.layerIndex = 0;
    }

    @Override
    public LiteralStringParser nextBlockSet() {
        // Order is level, then precinct row, then component, then tileIndex; e.g. with depth 2,
        // one component and levels 0 and 1 having 1 and 2 precincts, calls return index 0 and 1
        // for (level 0, row 0), then for (level 1, row 0), then for (level 1, row 1), then null.
        while (currentLevel <= maxLevel) {
            while (tileRow < levelSizes[currentLevel]) {
                while (layerIndex < layerCount) {
                    final TileComponent component = (TileComponent) image.components.get(layerIndex);
                    TileGrid tile = null;
                    // A component without an entry at this level is skipped.
                    if (currentLevel < component.entries.size()) {
                        tile = (TileGrid) component.entries.get(currentLevel);
                    } else {
                        layerIndex++;
                        continue;
                    }
                    final int tilesPerRow = tile.layout.numPrecincts;
                    // Rows beyond this component's own precinct count are skipped, since
                    // levelSizes holds the largest count over all components.
                    if (tileRow < tilesPerRow) {
                        int tileCol = tileIndex;
                        // Each index from 0 to depth-1 yields its own block set; the blocks
                        // gathered are the same for every index, and only blockSet.index differs.
                        if (tileCol < depth) {
                            final LiteralStringParser blockSet = new LiteralStringParser();
                            blockSet.index = tileCol;
                            // Collects the blocks of every band of this component grid whose
                            // precinctNumber matches the current row.
                            for (Object band : tile.bands) {
                                for (Object block : ((TileBand) band).blocks) {
                                    if (((CodeBlock) block).precinctNumber == tileRow) {
                                        blockSet.blocks.add(block);
                                    }
                                }
                            }
                            // Advanced before returning so the next call continues with the
                            // following index.
                            tileIndex++;
                            return blockSet;
                        }
                        // All depth indexes for this component are done, so the index restarts and
                        // the next component is tried.
                        tileIndex = 0;
                        layerIndex++;
                        continue;
                    }
                    layerIndex++;
                }
                // Every component has been visited for this row.
                layerIndex = 0;
                tileRow++;
            }
            currentLevel++;
            // Each level starts again from precinct row 0.
            tileRow = 0;
        }
        // currentLevel stays above maxLevel, so every later call also returns null.
        return null;
    }

    /**
     * Returns factor, or fewer when fewer than factor columns remain from x to the right edge;
     * e.g. width 10, factor 4, x 8 gives 2.
     */
    private static int getBlockWidth(final ImageBuffer buffer, final int factor, final int x) {
        return Math.min(factor, buffer.getWidth() - x);
    }

    private static int getBlockHeight(final ImageBuffer buffer, final int factor, final int y) {
        return Math.min(factor, buffer.getHeight() - y);
    }

    //counts the set bits of one block in 1 bit data
    private static int countBlockBits(final int factor,final boolean inverted, final byte[] data, final int stride, final int blockRow, final int blockCol, final int blockWidth, final int blockHeight) {
        // colStart and limit are bit positions within a packed row, so a block covers bits
        // colStart up to limit - 1; e.g. factor 4, blockCol 2, blockWidth 4 gives bits 8 to 11.
        final int colStart = blockCol * factor;
        final int limit = colStart + blockWidth;
        int count = 0;

        for (int row=0;row<blockHeight;row++) {
            // Byte offset of the packed source row; e.g. factor 4, blockRow 1, row 2, stride 3
            // gives (2 + 4) * 3 = 18.
            final int offset = (row + blockRow * factor) * stride;
            count += countBits(data, offset, colStart, limit, inverted);
        }
        return count;
    }

    /**
     * Counts set bits among bit positions startInclusive to endExclusive - 1 of the row starting
     * at byte baseIndex, numbering bits from the top bit of each byte. Bytes past the end of data
     * read as 0, which inverted becomes 0xFF, so each missing bit then counts as set.
     */
    private static int countBits(final byte[] data, final int baseIndex, final int startInclusive, final int endExclusive, final boolean inverted) {
        int count = 0;
        // Ranges shorter than 16 bits are counted one bit at a time.
        if (endExclusive - startInclusive < 16) {
            for (int index=startInclusive;index<endExclusive;index++) {
                final int blockIndex = baseIndex + (index >> 3);
                int bits = 0;
                if (blockIndex < data.length) {
                    bits = data[blockIndex] & 0xFF;
                }
                if (inverted) {
                    bits ^= 0xFF;
                }
                // Shift binds tighter than &, so this tests bits against 0x80 >> (index & 7), bit
                // 0 being the top bit of its byte.
                if (((bits) & 0x80 >> (index & 0x07)) != 0) {
                    count++;
                }
            }
            return count;
        }

        int p = startInclusive;
        // Rounds startInclusive up to a multiple of 8, capped at endExclusive; e.g. start 3, end
        // 21 gives 8, so bits 3 to 7 are counted singly, bits 8 to 15 as one byte, and bits 16 to
        // 20 in the tail loop.
        int alignedStart = Math.min(endExclusive, (startInclusive + 7) & ~7);

        while (p < alignedStart) {
            final int blockIndex = baseIndex + (p >> 3);
            int bits = readByte(data,blockIndex, inverted);
            if (((bits) & 0x80 >> (p & 0x07)) != 0) {
                count++;
            }
            p++;
        }

        // p is a multiple of 8 here, so each whole byte lies inside the range and Integer.bitCount
        // counts it at once.
        while (p + 8 <= endExclusive) {
            final int blockIndex = baseIndex + (p >> 3);
            final int bits = readByte(data,blockIndex, inverted);
            count += Integer.bitCount(bits);
            p += 8;
        }

        while (p < endExclusive) {
            final int blockIndex = baseIndex + (p >> 3);
            int bits = readByte(data,blockIndex, inverted);
            if (((bits) & 0x80 >> (p & 0x07)) != 0) {
                count++;
            }
            p++;
        }
        return count;
    }

    /**
     * Shared by the three loops of countBits: the unsigned byte, 0 past the end of data, XORed
     * with 255 when inverted.
     */
    private static int readByte(final byte[] data, final int index, final boolean inverted) {
        int value = index < data.length ? data[index] & 255 : 0;
        if (inverted) {
            value ^= 255;
        }

        return value;
    }

    /**
     * Maps a set-bit count from 0 to size onto 0 to 255 with integer division; size + 1 entries
     * are needed because a fully set block counts size. E.g. size 4 gives 0, 63, 127, 191, 255.
     */
    private static byte[] buildLookupTable(int size) {
        byte[] table = new byte[size + 1];
        for (int i = 0; i <= size; i++) {
            table[i] = (byte) (i * 255 / size);
        }
        return table;
    }

    /**
     * Does nothing when factor is 1 or less. The caller must use the returned filter, because a
     * colour-table filter is replaced by a DeviceRGB one once its colours have been applied.
     */
    public static PdfColorSpace downsample(PdfColorSpace filter, final ImageBuffer buffer,final byte[] colorsOb,  final int factor){
        if(factor > 1){
            // Set even for depths other than 8 and 1, which match no case and keep their data.
            buffer.setDownsampled(true);

            switch (buffer.getDepth()) {
                case 8:
                     {
                        // A non-null table means the samples are palette indexes, averaged as RGB
                        // colours from the table rather than as raw values.
                        final byte[] colorTable = filter.getLookupTable();
                        final boolean dofilter = colorTable != null;
                        boolean blur = true;

                        final int ch;
                        int layers;

                         byte[] filterVals = null;

                        if(dofilter){
                            ch=3;
                            layers=1;

                            boolean applyBlur;
                            // The output will hold three bytes per pixel.
                            buffer.setComponentCount(3);

                            byte[] temp;

                            //decode
                            temp = filter.convertIndexToRGB(colorTable);
                            // blur seeds isWhiteSpace below, so only a table decoding to 6 bytes,
                            // two RGB entries since each index is multiplied by 3, lets the result
                            // be marked binary.
                            applyBlur = temp.length==6;


                            filterVals=temp;
                            blur = applyBlur;
                            //reset filter as actually using colors
                            filter = new DefaultColorSpace();
                        }else{
                            // Without a table, each pixel has componentCount interleaved bytes,
                            // averaged per component.
                            layers=filter.componentCount;
                            ch=1;
                        }

                        // Integer division drops partial blocks at the right and bottom; e.g.
                        // width 10, factor 3 gives w2 = 3, and source column 9 is not sampled.
                        final int w2 = buffer.getWidth() / factor;
                        final int h2 = buffer.getHeight() / factor;

                        final byte[] src=buffer.getData();
                        final int length = src.length;

                        //one byte per pixel so treat as single layer
                        if(buffer.getWidth()*buffer.getHeight()==length || filter.getId()==1568372915){
                            layers = 1;
                        }

                        byte[] dest;

                        int stride=0;
                        if (dofilter) {
                            // Indexed sources have one index byte per pixel, so the source stride
                            // is the width, while the output has three bytes per pixel.
                            dest = new byte[w2 * h2 * ch];
                            stride = buffer.getWidth();
                        } else {
                            dest = new byte[w2 * h2 * layers];
                            stride = buffer.getWidth() * layers;
                        }

                        final int colorCount=ch;

                        // Stays true only while every sampled value is 0 or 255.
                        boolean isWhiteSpace=blur;
                        final int[] vals = new int[colorCount];

                        if(dofilter){
                            for (int blockRow = 0; blockRow < h2; blockRow++) {
                                for (int blockCol = 0; blockCol < w2; blockCol++) {
                                    int rowStart = blockRow * factor; //gives start row for particular block
                                    int colStart = blockCol * factor; //gives start col for particular block
                                    int w = getBlockWidth(buffer, factor, blockCol);
                                    int h = getBlockHeight(buffer, factor, blockRow);

                                    for (int layer = 0; layer < layers; layer++) {

                                        int val = 0;
                                        int count = 0;

                                        for (int row = 0; row < h; row++) {  //row in a block
                                            for (int col = 0; col < w; col++) {
                                                // With layers 1 here this is the index byte at block
                                                // row row and column col; positions past the data
                                                // end are skipped rather than read.
                                                int pos = ((row + rowStart) * stride) + ((colStart * layers) + (col * layers) + layer);

                                                if (pos < length) {

                                                    // Palette index times 3 gives the offset of its RGB
                                                    // triple in filterVals.
                                                    final int index = (src[pos]&0xff)*ch;

                                                    for(int comp=0;comp<colorCount;comp++){
                                                        val = filterVals[index + comp]&0xff;

                                                        isWhiteSpace = isWhiteSpace && (val == 0 || val == 255);

                                                        vals[comp] = vals[comp] + val;
                                                    }

                                                    count++;

                                                }

                                            }
                                        }

                                        // A block with no readable byte leaves its output bytes at
                                        // zero.
                                        if (count > 0) {
                                            // layer is 0 here, so this is the RGB triple of output
                                            // pixel (blockCol, blockRow).
                                            int outOffset = layer + (blockCol * colorCount) + (w2 * blockRow * colorCount); //where we add to output

                                            for(int comp=0;comp<colorCount;comp++){
                                                // Truncating average; vals is cleared for the next
                                                // block.
                                                dest[outOffset + comp] = (byte) (vals[comp] / count);
                                                vals[comp]=0;
                                            }
                                        }
                                    }
                                }
                            }
                        }else{
                            for (int blockRow = 0; blockRow < h2; blockRow++) {
                                for (int blockCol = 0; blockCol < w2; blockCol++) {

                                    int rowStart = blockRow * factor; //gives start row for particular block
                                    int colStart = blockCol * factor; //gives start col for particular block

                                    int w = getBlockWidth(buffer, factor, blockCol);
                                    int h = getBlockHeight(buffer, factor, blockRow);

                                    for (int layer = 0; layer < layers; layer++) {

                                        int val = 0;
                                        int count = 0;

                                        for (int row = 0; row < h; row++) {  //row in a block
                                            for (int col = 0; col < w; col++) {
                                                // Source byte for one component of interleaved data;
                                                // e.g. factor 2, layers 3, stride 30, blockRow 1,
                                                // blockCol 2, row 1, col 0, layer 1 gives 3 * 30 +
                                                // 12 + 0 + 1 = 103.
                                                int pos = ((row + rowStart) * stride) + ((colStart * layers) + (col * layers) + layer);

                                                if (pos < length) {
                                                    val = val + ((int) src[pos]&0xff);

                                                    // Signed byte -1 is 255, so this checks for the two
                                                    // extreme values.
                                                    isWhiteSpace = isWhiteSpace && (src[pos] == 0 || src[pos]==-1);
                                                    count++;

                                                }
                                            }
                                        }

                                        if (count > 0) {
                                            // The output keeps the source interleaving; e.g.
                                            // layers 3, w2 5, blockRow 1, blockCol 2, layer 1
                                            // gives 1 + 6 + 15 = 22.
                                            int outOffset = layer + (blockCol * layers) + (w2 * blockRow * layers); //where we add to output

                                            // Truncating average; e.g. 0, 255, 255, 255 gives 765
                                            // / 4 = 191.
                                            dest[outOffset] = (byte) (val / count);
                                        }
                                    }
                                }
                            }
                        }

                        //only 0 and 255 found so mark as binary
                        if(isWhiteSpace) {
                            buffer.setMode(ImageMode.Binary);
                        }

                        // Data, width and height are replaced together so the buffer describes the
                        // smaller image.
                        buffer.setData(dest);

                        buffer.setWidth(w2);
                        buffer.setHeight(h2);

                        final boolean onWhite = Settings.onWhite;
                        final boolean showJAIImages = Settings.viewerMode == 5 || Settings.viewerMode == 6;
                        
                        // Runs only when Settings.viewerMode is 5 or 6, the buffer is in binary
                        // mode and the factor is under 8.
                        if(showJAIImages && buffer.getMode()==ImageMode.Binary && factor<8){
                            applyKernel(buffer,layers);
                        }
                        
                        break;

                    }

                case 1:
                     {

                        // Two RGBA entries: bytes 0 to 3 for output grey below 128, bytes 4 to 7
                        // for the rest.
                        byte[] colors = null;

                        final byte[] mask=colorsOb;

                        boolean inverted = false;

                        //alpha follows the sampled value unless the colours come from the filter
                        boolean scaleAlpha = true;

                        final byte[] filt = filter.getLookupTable();

                        final boolean onWhite = Settings.onWhite;

                        final boolean showJAIImages = Settings.viewerMode == 5 || Settings.viewerMode == 6;

                        if (filt != null) {

                            //decode
                            final byte[] filterVals = filter.convertIndexToRGB(filt);

                            // The first two RGB triples decoded from the table, each with alpha
                            // 255.
                            colors = new byte[]{filterVals[0], filterVals[1], filterVals[2], -1, filterVals[3], filterVals[4], filterVals[5], -1};

                            //reset filter as actually using colors
                            filter = new DefaultColorSpace();
                            scaleAlpha = false;

                        } else if (mask != null) {
                            // Inverted counting measures 0 bits, so blocks mostly of 0 bits take
                            // the mask colour and blocks mostly of 1 bits take black.
                            inverted = true;
                            colors = new byte[]{0, 0, 0, -1, mask[0], mask[1], mask[2], -1};
                        }

                        //lookup table
                        final byte[] lookup = buildLookupTable(factor * factor);

                        if(colors!=null){

                        final int w2=buffer.getWidth() / factor;
                        final int h2=buffer.getHeight() / factor;

                        final byte[] src=buffer.getData();

                        byte[] dest=new byte[w2*h2];

                        // Bytes per packed source row, rounded up; e.g. width 10 gives 2.
                        final int stride = (buffer.getWidth() + 7) >> 3;

                        for (int row = 0; row < h2; row++) {
                            for (int col = 0; col < w2; col++) {
                                // w2 and h2 come from whole divisions, so every factor by factor
                                // block lies inside the image width and height.
                                int count = countBlockBits(factor, inverted, src, stride, row, col, factor, factor);

                                // Coverage grey; e.g. factor 2 with three of four bits counted
                                // gives lookup[3] = 191.
                                dest[row * w2 + col] = lookup[count];
                            }
                        }

                        buffer.setWidth(w2);
                        buffer.setHeight(h2);

                        buffer.setData(dest);

                        // One 8-bit grey byte per pixel, matching the layers value of 1 passed to
                        // applyKernel.
                        buffer.setDepth(8);

                        buffer.setComponentCount(1);

                        if(showJAIImages && factor<8) {
                            applyKernel(buffer,1);
                        }

                        //expand to RGBA using the two colours
                        final byte[] grey = buffer.getData();
                        final int width = buffer.getWidth();
                        final int height = buffer.getHeight();

                        // Four bytes per output pixel.
                        final byte[] rgba = new byte[width * height << 2];

                        for (int y = 0; y < height; y++) {
                            for (int x = 0; x < width; x++) {
                                final int pixel = x + width * y;
                                final int val = grey[pixel] & 0xff;

                                int offset = 4;
                                // Grey below 128 picks the first colour, otherwise the second.
                                if (val < 128) {
                                    offset = 0;
                                }

                                System.arraycopy(colors, offset, rgba, pixel << 2, 3);

                                if (scaleAlpha) {
                                    // Alpha scales with grey; e.g. alpha 255 and grey 191 give
                                    // (255 * 191) >> 8 = 190.
                                    rgba[(pixel << 2) + 3] = (byte) ((colors[offset + 3] & 0xff) * val >> 8);
                                } else {
                                    // Palette colours keep their opaque alpha.
                                    rgba[(pixel << 2) + 3] = colors[offset + 3];
                                }
                            }
                        }

                        buffer.setWidth(width);
                        buffer.setHeight(height);
                        buffer.setData(rgba);
                        buffer.setDepth(8);
                        buffer.setHasAlpha(true);

                    }else {

                        final int w2 = buffer.getWidth() / factor;
                        final int h2 = buffer.getHeight() / factor;

                        final byte[] src = buffer.getData();

                        final byte[] dest = new byte[w2 * h2];

                        final int stride = (buffer.getWidth() + 7) >> 3;

                        for (int row = 0; row < h2; row++) {
                            for (int col = 0; col < w2; col++) {
                                // Counts set bits without inversion, so more set bits give a
                                // lighter grey.
                                int count = countBlockBits(factor, false, src, stride, row, col, factor, factor);

                                dest[(row * w2) + col] = lookup[count];

                            }
                        }

                        byte[] newvals = dest;

                        buffer.setWidth(w2);
                        buffer.setHeight(h2);
                        buffer.setComponentCount(1);

                        // The filter is replaced here as well, so callers must use the returned
                        // one.
                        if (filter.getId() == -2073385820 || filter.getId() == 960981604)//invert try
                        {
                            filter = new DefaultColorSpace();
                            buffer.setComponentCount(1);
                            for (int j = 0; j < newvals.length; j++) {
                                // XOR with 255 turns each value v into 255 - v.
                                newvals[j] ^= 255;
                            }
                        }

                        buffer.setData(newvals);

                        buffer.setDepth(8);

                        // Set in every case in this branch, after the data already holds grey
                        // levels.
                        buffer.setMode(ImageMode.Binary);


                        if(showJAIImages && factor<8) {
                            applyKernel(buffer,1);
                        }
                    }

                    break;
                }
            }

            }

            // Either the argument, or a DefaultColorSpace that replaced it after palette colours
            // or inversion were applied.
            return filter;
        }

    /**
     * Replaces the buffer data with its convolution by the square kernel from Settings, wrapping
     * indexes around the image edges and clamping each result to 0 to 255; width and height stay
     * the same.
     */
    static void applyKernel(final ImageBuffer buffer, int layers) {

        final double[][] kernel = Settings.getKernel();

        final byte[] data = buffer.getData();

        final int width = buffer.getWidth();
        final int height = buffer.getHeight();

        byte[] out = new byte[width * height* layers];

        int val = 0;

        final int stride= width *layers;

        //no attempt at colour yet
        final int kernelSize=kernel.length;
        // Centres the kernel; e.g. a 3 by 3 kernel gives offset 1, so taps run from one before to
        // one after the pixel.
        final int offset=kernelSize/2;

        for (int row = 0; row < width; row++) {
            for (int col = 0; col < height; col++) {

                for (int kx=0;kx<kernelSize;kx++) {
                    for (int ky=0;ky<kernelSize;ky++) {

                        // Adding width before % keeps the sum non-negative at the left edge, so it
                        // wraps to the far side; e.g. width 10, offset 1, row 0, kx 0 gives 9.
                        final int x = (row - offset + kx + width) % width;
                        final int y = (col - offset + ky + height) % height;
                        // val is an int, so each += casts the running sum back to int, truncating
                        // after every tap.
                        val += (data[x + y * stride] & 0xff) * kernel[kx][ky];
                    }
                }
                // Negative kernel weights can push the sum below 0, and sums above 255 are capped,
                // so the result fits one unsigned byte.
                if(val<0) {
                    val = 0;
                }
                else if(val>255) {
                    val = 255;
                }
                out[row+(col*stride)] = (byte)val;
                // Cleared for the next output pixel.
                val=0;

            }
        }


        buffer.setData(out);

    }
}
