/*
 * Precomputes scan orders for square blocks of side 2 to 32, in diagonal, row and column order,
 * with each position packed as x << 16 | y; getTable returns them by level and kind. Level 0 holds
 * a 16-entry all-zero table of each kind. For sides 4 to 32 it also derives, for every position,
 * the 4x4 sub-block and the index inside it where that position is scanned.
 */
package app.image.codec2;

final class TableBuilder
{
    private static final int rowMajor[][] = new int[6][];
    private static final int colMajor[][] = new int[6][];
    private static final int diagonal[][] = new int[6][];
    private static final int lookup[][][] = new int[3][4][];

    static
    {
        rowMajor[0] = new int[16];
        colMajor[0] = new int[16];
        diagonal[0] = new int[16];

        for (int size = 1; size <= 5; size++)
        {
            // Level n gives side 2^n, so levels 1 to 5 give sides 2 to 32.
            int side = 1 << size;
            rowMajor[size] = new int[side * side];
            colMajor[size] = new int[side * side];
            diagonal[size] = new int[side * side];

            int k = 0;
            for (int y = 0; y < side; y++)
            {
                for (int x = 0; x < side; x++)
                    rowMajor[size][k++] = (x << 16) | y;
            }

            k = 0;
            for (int x = 0; x < side; x++)
            {
                for (int y = 0; y < side; y++)
                    colMajor[size][k++] = (x << 16) | y;
            }

            // walk the anti-diagonals, skipping positions outside the block
            k = 0;
            // For side 2 the walk yields (0,0), (0,1), (1,0), (1,1), moving up and to the right
            // along each anti-diagonal.
            int x = 0;
            int y = 0;
            while (true)
            {
                while (y >= 0)
                {
                    if (x < side && y < side)
                        diagonal[size][k++] = (x << 16) | y;
                    y--;
                    x++;
                }
                y = x;
                x = 0;
                // The check runs only after a whole anti-diagonal, once all side * side cells have
                // been placed.
                if (k >= side * side)
                    break;
            }
        }

        for (int level = 2; level <= 5; level++)
        {
            int side = 1 << level;
            for (int order = 0; order < 3; order++)
            {
                if (lookup[order][level - 2] == null)
                    lookup[order][level - 2] = new int[side * side];
                int[] table = lookup[order][level - 2];
                for (int row = 0; row < side; row++)
                {
                    for (int col = 0; col < side; col++)
                    {
                        // search backwards through the 4x4 sub-blocks for the scan position of (col, row)
                        int inner = 16;
                        // The search starts at the last sub-block with inner at 16, so the first
                        // decrement tries inner index 15.
                        int block = (1 << level - 2) * (1 << level - 2) - 1;
                        int[] blockScan = getTable(level - 2, order);
                        int[] innerScan = getTable(2, order);
                        int posX;
                        int posY;
                        do
                        {
                            if (inner == 0)
                            {
                                inner = 16;
                                block--;
                            }
                            inner--;
                            int blockPos = blockScan[block];
                            // The sub-block's scan position is scaled by 4 and the inner 4x4
                            // offset is added, giving an absolute column and row.
                            posX = (blockPos >> 16 << 2) + (innerScan[inner] >> 16);
                            posY = ((blockPos & 0xffff) << 2) + (innerScan[inner] & 0xffff);
                        } while (posX != col || posY != row);
                        // The result is stored at the row-major index. For example, in the 8x8
                        // diagonal order the 2x2 block scan places the block at x 1, y 0 third, so
                        // position (col 4, row 0) stores 2 << 16 | 0.
                        table[row * side + col] = block << 16 | inner;
                    }
                }
            }
        }
    }

    static int[] getTable(int level, int kind)
    {
        // Kind 1 is row order, kind 2 is column order and kind 0 is diagonal; any other kind
        // yields an empty array.
        return switch (kind)
        {
            case 1 -> rowMajor[level];
            case 2 -> colMajor[level];
            case 0 -> diagonal[level];
            default -> new int[0];
        };
    }
}
