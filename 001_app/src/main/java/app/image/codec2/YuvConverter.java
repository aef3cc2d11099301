/*
 * Converts a BufferedImage into signed luma and chroma byte planes sized by a FrameInfo, choosing
 * chroma subsampling from its colour-space code. convert must run before any other method, because
 * it stores the frame and tile layout and builds the cell and block grids the lookups use. Block
 * values are then set and read by block coordinate, and isSameRegion compares the blocks under two
 * pixels.
 */
package app.image.codec2;

import app.image.AbstractImageWriter;
import image.decode.PixelReader;

import java.awt.image.BufferedImage;
import java.util.HashMap;

final class YuvConverter {
    int width;
    int height;
    int chromaWidth;
    private int chromaHeight;
    /**
     * Three planes (Y, Cb, Cr), each width×height bytes even when chroma is subsampled.
     */
    byte[][] planes;
    private int lumaStride;
    private int chromaStride;

    private CellGrid cells;
    private BlockGrid blocks;
    private FrameInfo frame;
    private TileLayout tiles;

    YuvConverter() {
        new TableBuilder();
        new HashMap<>();
        new HashMap<>();
    }

    final void convert(FrameInfo frame, TileLayout tiles, BufferedImage image) {
        this.frame = frame;
        this.tiles = tiles;

        this.width = frame.imageWidth;
        this.height = frame.imageHeight;
        this.chromaWidth = width;
        this.chromaHeight = height;
        // Code 0 gives no chroma (0×0), 1 halves both sides rounding up (5×3 becomes 3×2), and 2
        // halves only the width; other codes keep full size.
        switch (frame.colorSpace) {
            case 0:
                chromaWidth = chromaHeight = 0;
                break;
            case 1:
                chromaWidth = (chromaWidth + 1) / 2;
                chromaHeight = (chromaHeight + 1) / 2;
                break;
            case 2:
                chromaWidth = (chromaWidth + 1) / 2;
                break;
        }

        int length = width * height;
        // Every plane gets the full luma size, so chroma indices always fit whatever the
        // subsampling.
        this.planes = new byte[3][length];
        this.lumaStride = width;
        this.chromaStride = chromaWidth;

        // The grids are rebuilt on each convert call, each with its column count as width.
        cells = new CellGrid(frame.cellCols, frame.cellRows, frame.cellShift);
        blocks = new BlockGrid(frame.blockCols, frame.blockRows, frame.blockShift);
        new Settings(frame.paramA, frame.paramB, frame.paramC);

        int imgW;
        int imgH;
        byte[] luma;
        byte[] cb;
        byte[] cr;

        YuvConverter yuv = this;
        BufferedImage img = image;
        imgW = yuv.width;
        imgH = yuv.height;
        int w = img.getWidth();
        int h = img.getHeight();
        luma = yuv.planes[0];
        cb = yuv.planes[1];
        cr = yuv.planes[2];
        PixelReader reader = AbstractImageWriter.getPixelReader(img);
        int lumaStart = imgW;
        int chromaStart = yuv.chromaWidth;
        for (int y = 0; y < imgH; y++) {
            for (int x = 0; x < lumaStart; x++) {
                // Pixels beyond the image but inside the frame are skipped, so those bytes stay 0.
                if (x < w && y < h) {
                    int rgb = reader.getPixel(x, y);
                    int r = (rgb >> 16) & 0xff;
                    int g = (rgb >> 8) & 0xff;
                    int b = rgb & 0xff;
                    // The weights sum to 256, so the shift yields 0..255, and subtracting 128
                    // centres it: white gives 127 and black gives -128.
                    luma[x + y * lumaStart] = (byte) (((128 + 77 * r + 150 * g + 29 * b) >> 8) - 128);
                }
            }
        }

        // chroma is sampled from the top-left pixel of each 2x2 square (2x1 when only the width is halved)
        int yStep = (chromaHeight == imgH) ? 1 : 2;
        for (int y = 0; y < imgH; y += yStep) {
            for (int x = 0; x < lumaStart; x += 2) {
                if (x < w && y < h) {
                    int rgb = reader.getPixel(x, y);
                    int r = (rgb >> 16) & 0xff;
                    int g = (rgb >> 8) & 0xff;
                    int b = rgb & 0xff;
                    // For 2×2 subsampling with chromaStart 3, pixel (4,2) lands at 2 + 1×3 = 5.
                    int index = x / 2 + y / yStep * chromaStart;
                    // Because + binds tighter than >>, 128 is added before the shift, so results
                    // are signed around 0; pure blue gives Cb 127 and yellow gives -127.
                    cb[index] = (byte) (128 + (127 * b - 84 * g - 43 * r) >> 8);
                    cr[index] = (byte) (128 + (127 * r - 106 * g - 21 * b) >> 8);
                }
            }
        }
    }

    final int getStride(int plane) {
        // Plane 0 uses the luma stride and any other plane the chroma stride, each equal to that
        // plane's width.
        return (plane == 0) ? lumaStride : chromaStride;
    }

    final int getDimension(int plane) {
        // Plane 0 reads frame.dimX and any other plane frame.dimY.
        return (plane == 0) ? frame.dimX : frame.dimY;
    }

    final void findCell(int x, int y, int depth) {
        CellGrid grid = cells;
        // With shift 4, pixel (35,20) maps to column 2, row 1; coordinates outside the grid throw
        // on the array access.
        int col = x >> grid.shift;
        int row = y >> grid.shift;
        Cell cell = grid.cells[col + row * grid.width];
    }

    final void setBlockValue(int col, int row, int value) {
        // Takes block coordinates, not pixels, in row-major order.
        int index = col + row * blocks.width;
        blocks.blocks[index].value = value;
    }

    final int getBlockValue(int col, int row) {
        return blocks.blocks[col + row * blocks.width].value;
    }

    private int getBlockAt(int block) {
        return blocks.blocks[block].value;
    }

    final boolean isSameRegion(int x1, int y1, int x2, int y2) {
        // Only the second point is bounds-checked, so the first must lie inside the image.
        if (x2 < 0 || y2 < 0 || x2 >= this.width || y2 >= this.height) {
            return false;
        } else {
            int i1 = blockIndex(x1, y1);
            int i2 = blockIndex(x2, y2);
            // True when both blocks hold the same value and the same cellTile entry, indexed here
            // by block index.
            return (getBlockAt(i1) == getBlockAt(i2) && this.tiles.cellTile[i1] == this.tiles.cellTile[i2]);
        }
    }

    private int blockIndex(int x, int y) {
        // With blockShift 3 and 10 block columns, pixel (17,9) gives column 2, row 1, index 12.
        int col = x >> frame.blockShift;
        int row = y >> frame.blockShift;
        return row * frame.blockCols + col;
    }
}
