/*
 * Splits a frame into a grid of tiles and builds index maps between raster order and tile scan
 * order. compute derives column widths and row heights (evenly when uniformGrid is set), their
 * offsets, each pixel's scan position and tile, and then per-block scan values. reset restores the
 * default parameters, and write emits a fixed sequence of header fields, mostly constants, as raw
 * bits through RangeEncoder.
 */
package app.image.codec2;

final class TileLayout
{

    /**
     * The arrays start sized for a single column and row, and the offset arrays hold count + 1
     * boundaries.
     */
    private int colWidths[] = new int[1];
    private int rowHeights[] = new int[1];
    private int colOffsets[] = new int[2];
    private int rowOffsets[] = new int[2];
    private int cellOrder[];
    private int cellIndexOf[];
    private int tileIndexOf[];
    int blockValues[];
    int cellTile[];
    byte mode;
    private int colCount = 1;
    private int rowCount = 1;
    private byte uniformGrid = 1;
    private byte customSpacing = 1;
    int gridBlocks = 0;
    private byte shiftX;
    byte tileMode;
    int offsetBase;
    private byte shiftY;
    byte bitDepth;
    byte depth;
    private byte levelA;
    private byte levelB;
    byte bitsX;
    private byte filter;
    private byte gridFlags;
    private byte planeCount;
    private byte fragment;
    private byte rounding;
    private int sumA;
    private int sumB;
    private int stride = 1;
    private int stride2 = 1;
    byte modeX;
    private int countA;
    private int countB;
    byte modeY;
    private int spanSum;
    byte flagL = 1;
    byte flagM;
    byte flagN;
    byte flagO;
    private int spanA;
    private int spanB;
    private int passes = 2;
    private byte pad;
    private int unusedPasses = 2;

    final void compute(FrameInfo imagegeometry)
    {
        // Boundaries use floor division so the sizes always sum to the full extent. For example,
        // width 100 over 3 columns gives bounds 0, 33, 66, 100 and widths 33, 33, 34. When
        // uniformGrid is 0, the existing widths and heights are used as they are.
        if (uniformGrid != 0)
        {
            if (colWidths.length != colCount)
                colWidths = new int[colCount];
            if (rowHeights.length != rowCount)
                rowHeights = new int[rowCount];
            int bounds[] = new int[colCount + 1];
            for (int i = 0; i <= colCount; i++)
                bounds[i] = (i * imagegeometry.width) / colCount;

            for (int j = 0; j < colCount; j++)
                colWidths[j] = bounds[j + 1] - bounds[j];

            bounds = new int[rowCount + 1];
            for (int k = 0; k <= rowCount; k++)
                bounds[k] = (k * imagegeometry.height) / rowCount;

            for (int l = 0; l < rowCount; l++)
                rowHeights[l] = bounds[l + 1] - bounds[l];
        }
        // Offset arrays are reallocated only for more than one column or row; a single column
        // keeps the initial length-2 array.
        if (colCount > 1)
            colOffsets = new int[colCount + 1];
        if (rowCount > 1)
            rowOffsets = new int[rowCount + 1];
        colOffsets[0] = 0;
        for (int col = 0; col < colCount; col++)
            colOffsets[col + 1] = colOffsets[col] + colWidths[col];

        rowOffsets[0] = 0;
        for (int row = 0; row < rowCount; row++)
            rowOffsets[row + 1] = rowOffsets[row] + rowHeights[row];

        // cellOrder maps a raster index to its tile scan position, cellIndexOf is its inverse,
        // tileIndexOf maps a scan position to its tile, and cellTile maps a raster index to its
        // tile.
        cellOrder = new int[imagegeometry.pixelCount];
        cellIndexOf = new int[imagegeometry.pixelCount];
        tileIndexOf = new int[imagegeometry.pixelCount];
        cellTile = new int[imagegeometry.pixelCount];
        blockValues = new int[imagegeometry.blockCount];
        for (int pixel = 0; pixel < imagegeometry.pixelCount; pixel++)
        {
            int x = pixel % imagegeometry.width;
            int y = pixel / imagegeometry.width;
            int tileCol = -1;
            // Keeps the last column whose offset is at most x, which is the column containing x.
            for (int col = 0; col < colCount; col++)
                if (x >= colOffsets[col])
                    tileCol = col;

            int tileRow = -1;
            for (int row = 0; row < rowCount; row++)
                if (y >= rowOffsets[row])
                    tileRow = row;

            // The position counts the whole tile rows above, the tiles to the left in the same
            // row, and then the row and column inside the tile. For example, with widths 3 and 2,
            // height 2 and width 5, pixel (4,1) gives 6 + 1 * 2 + 1 = 9.
            cellOrder[pixel] = 0;
            for (int col = 0; col < tileCol; col++)
                cellOrder[pixel] += rowHeights[tileRow] * colWidths[col];

            for (int row = 0; row < tileRow; row++)
                cellOrder[pixel] += imagegeometry.width * rowHeights[row];

            cellOrder[pixel] += (y - rowOffsets[tileRow]) * colWidths[tileCol];
            cellOrder[pixel] += x - colOffsets[tileCol];
            cellIndexOf[cellOrder[pixel]] = pixel;
        }

        // Tiles are numbered in raster order over the grid, row by row.
        int tile = 0;
        for (int row = 0; row < rowCount; row++)
        {
            for (int col = 0; col < colCount; col++)
            {
                for (int y = rowOffsets[row]; y < rowOffsets[row + 1]; y++)
                {
                    for (int x = colOffsets[col]; x < colOffsets[col + 1]; x++)
                    {
                        tileIndexOf[cellOrder[y * imagegeometry.width + x]] = tile;
                        cellTile[y * imagegeometry.width + x] = tile;
                    }

                }

                tile++;
            }

        }

        for (int blockY = 0; blockY < imagegeometry.blocksHigh; blockY++)
        {
            for (int blockX = 0; blockX < imagegeometry.blocksWide; blockX++)
            {
                // Block coordinates are scaled by 2^shiftInner and then divided by 2^shiftOuter,
                // so several blocks can share one position in cellOrder.
                int x = blockX << imagegeometry.shiftInner >> imagegeometry.shiftOuter;
                int y = blockY << imagegeometry.shiftInner >> imagegeometry.shiftOuter;
                int pixel = y * imagegeometry.width + x;
                // Shifting by 2 * (shiftOuter - shiftInner) leaves room for the offsets of the
                // blocks that share that position.
                blockValues[blockX + blockY * imagegeometry.blocksWide] = cellOrder[pixel] << (imagegeometry.shiftOuter - imagegeometry.shiftInner << 1);
                // interleave the low bits of the block coordinates (z-order)
                int offset = 0;
                for (int bit = 0; bit < imagegeometry.shiftOuter - imagegeometry.shiftInner; bit++)
                {
                    int mask = 1 << bit;
                    // With a difference of 1, the low bits (0,0), (1,0), (0,1), (1,1) give offsets
                    // 0, 1, 2, 3; a difference of 2 adds 4 and 8 from bit 1.
                    offset += ((mask & blockX) == 0 ? 0 : mask * mask) + ((mask & blockY) == 0 ? 0 : 2 * mask * mask);
                }

                blockValues[blockX + blockY * imagegeometry.blocksWide] += offset;
            }

        }

    }

    /**
     * Restores a single uniform tile with passes 2. flagL starts at 1 but is cleared here.
     */
    final void reset()
    {
        sumA = 0;
        sumB = 0;
        shiftX = 0;
        bitsX = 0;
        shiftY = 0;
        stride = 1;
        stride2 = 1;
        gridBlocks = 0;
        modeX = 0;
        filter = 0;
        gridFlags = 0;
        spanSum = 0;
        countA = 0;
        countB = 0;
        modeY = 0;
        fragment = 0;
        rounding = 0;
        tileMode = 0;
        planeCount = 0;
        bitDepth = 0;
        mode = 0;
        colCount = 1;
        rowCount = 1;
        uniformGrid = 1;
        customSpacing = 0;
        flagL = 0;
        flagM = 0;
        flagN = 0;
        flagO = 0;
        spanA = 0;
        spanB = 0;
        levelA = 0;
        levelB = 0;
        passes = 2;
        offsetBase = 0;
        depth = 0;
        pad = 0;
    }

    /**
     * stride and stride2 are written minus 1, and passes minus 2, so these must be at least 1, 1
     * and 2. encodeSigned(-26) becomes gamma(52), the 11 bits 00000110101. flagL is the only flag
     * taken from a field.
     */
    final void write(RangeEncoder rangeencoder)
    {
        rangeencoder.encodeGamma(0);
        rangeencoder.encodeGamma(0);
        rangeencoder.encodeBit(0);
        rangeencoder.encodeBit(0);
        rangeencoder.encodeBits(0, 3);
        rangeencoder.encodeBit(0);
        rangeencoder.encodeBit(0);
        rangeencoder.encodeGamma(stride - 1);
        rangeencoder.encodeGamma(stride2 - 1);
        rangeencoder.encodeSigned(-26);
        rangeencoder.encodeBit(0);
        rangeencoder.encodeBit(0);
        rangeencoder.encodeBit(0);
        rangeencoder.encodeSigned(0);
        rangeencoder.encodeSigned(0);
        rangeencoder.encodeBit(0);
        rangeencoder.encodeBit(0);
        rangeencoder.encodeBit(0);
        rangeencoder.encodeBit(0);
        rangeencoder.encodeBit(0);
        rangeencoder.encodeBit(0);
        rangeencoder.encodeBit(flagL);
        rangeencoder.encodeBit(0);
        rangeencoder.encodeBit(0);
        rangeencoder.encodeBit(0);
        rangeencoder.encodeGamma(passes - 2);
        rangeencoder.encodeBit(0);
        rangeencoder.encodeBit(0);
    }

}
