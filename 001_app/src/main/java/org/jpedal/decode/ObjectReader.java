/*
 * Gathers helpers for reading PDF object values and for laying out tiled images. parseValue scans
 * a value token, follows an indirect reference through ObjectList to the referenced object's
 * bytes, and then hands off to readOperand, which dispatches on the first byte to StringParser or
 * AbstractImageWriter; findObjectNumber and skipToValue locate where the value starts after an
 * "obj" header. toArgb flattens a BufferedImage's pixels into an int array. buildTiles reads the
 * shared grid field and fills objectCache with tiles and their per-component extents, while
 * fillTileGrid splits a band into cells grouped by precinct.
 */
package org.jpedal.decode;

import app.image.AbstractImageWriter;
import app.jpeg2000.block.CodeBlock;
import app.jpeg2000.block.PrecinctInfo;
import app.jpeg2000.block.TileBand;
import lib.pdf.core.image.tiles.TileDecoder;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;
import java.awt.image.IndexColorModel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.jpedal.image.CellBounds;
import org.jpedal.image.ImageData;
import org.jpedal.image.codec.tiles.ImageGrid;
import org.jpedal.image.color.ImageComponent;
import org.jpedal.io.ObjectList;
import org.jpedal.pdf.objects.PdfObject;
import org.jpedal.utils.ErrorLog;
import org.jpedal.util.Tile;
import org.jpedal.util.TileComponent;
import org.jpedal.util.TileGrid;

public class ObjectReader {

    public int streamLength;

    /**
     * copy the pixels of bit into bgTiles, one int per pixel
     */
    public static void toArgb(final BufferedImage bit, final int[] bgTiles) {
        // Each image type gets its own loop that reads the raster array directly; bgTiles must
        // have room for every value written, and for TYPE_INT_BGR its length sets how many ints
        // are copied.
        switch (bit.getType()) {
            case BufferedImage.TYPE_INT_RGB:
            case BufferedImage.TYPE_INT_ARGB:
            case BufferedImage.TYPE_INT_ARGB_PRE: {
                final int[] intPixels = ((DataBufferInt) bit.getRaster().getDataBuffer()).getData();
                for (int i = 0; i < intPixels.length; i++) {
                    final int pixel = intPixels[i];
                    // Keeps the top byte and swaps the lowest and third bytes, so 0xFF112233
                    // becomes 0xFF332211.
                    bgTiles[i] = (pixel >>> 24) << 24 | (pixel & 0xFF) << 16 | ((pixel >> 8) & 0xFF) << 8 | (pixel >> 16) & 0xFF;
                }
                break;
            }
            case BufferedImage.TYPE_INT_BGR:
                // Copied as is with no byte swap, bgTiles.length ints from the start of the
                // buffer.
                System.arraycopy(((DataBufferInt) bit.getRaster().getDataBuffer()).getData(), 0, bgTiles, 0, bgTiles.length);
                break;
            case BufferedImage.TYPE_3BYTE_BGR: {
                final byte[] bytePixels = ((DataBufferByte) bit.getRaster().getDataBuffer()).getData();
                int offset = 0;
                int i = 0;
                // Each group of three bytes is packed in stored order, first byte highest, into
                // the low 24 bits with the top byte left 0, so bytes 10, 20, 30 give 0x000A141E.
                while (i < bytePixels.length) {
                    final int r = bytePixels[i] & 0xFF;
                    final int g = bytePixels[i + 1] & 0xFF;
                    final int b = bytePixels[i + 2] & 0xFF;
                    bgTiles[offset++] = r << 16 | g << 8 | b;
                    i = i + 3;
                }
                break;
            }
            case BufferedImage.TYPE_4BYTE_ABGR:
            case BufferedImage.TYPE_4BYTE_ABGR_PRE: {
                final byte[] abgrPixels = ((DataBufferByte) bit.getRaster().getDataBuffer()).getData();
                int offset = 0;
                int x = 0;
                // Four bytes per pixel are packed in stored order, the first byte in the top byte
                // and the fourth in the low byte, so bytes 1, 2, 3, 4 give 0x01020304.
                while (x < abgrPixels.length) {
                    final int r = abgrPixels[x] & 0xFF;
                    final int g = abgrPixels[x + 1] & 0xFF;
                    final int b = abgrPixels[x + 2] & 0xFF;
                    final int a = abgrPixels[x + 3] & 0xFF;
                    bgTiles[offset++] = r << 24 | g << 16 | b << 8 | a;
                    x = x + 4;
                }
                break;
            }
            // The result is a bare 0-255 grey level in the low byte, not a packed colour; a sample
            // of 0xABCD gives 0xAB.
            case BufferedImage.TYPE_USHORT_GRAY: {
                final short[] shortPixels = ((DataBufferUShort) bit.getRaster().getDataBuffer()).getData();
                // Every sample is written, each reduced to its high byte.
                for (int i = 0; i < shortPixels.length; i++) {
                    bgTiles[i] = (shortPixels[i] & 0xFFFF) >> 8;
                }
                break;
            }
            case BufferedImage.TYPE_BYTE_GRAY: {
                final byte[] srcPixels = ((DataBufferByte) bit.getRaster().getDataBuffer()).getData();
                for (int i = 0; i < srcPixels.length; i++) {
                    // Grey bytes are widened without sign, so 0xFF gives 255 rather than -1, again
                    // with no alpha or colour packing.
                    bgTiles[i] = srcPixels[i] & 0xFF;
                }
                break;
            }
            case BufferedImage.TYPE_BYTE_INDEXED: {
                // getRGBs fills only as many slots as the palette has; any index beyond that reads
                // 0 from the rest of this 256-slot table.
                final int[] p = new int[256];

                final IndexColorModel colourModel = (IndexColorModel) bit.getColorModel();

                colourModel.getRGBs(p);
                final byte[] indexPixels = ((DataBufferByte) bit.getRaster().getDataBuffer()).getData();
                for (int i = 0; i < indexPixels.length; i++) {
                    final int pixel = p[indexPixels[i] & 0xFF];
                    // Same byte swap as the int case, applied to the palette colour of each index.
                    bgTiles[i] = (pixel >>> 24) << 24 | (pixel & 0xFF) << 16 | ((pixel >> 8) & 0xFF) << 8 | (pixel >> 16) & 0xFF;
                }
                break;
            }
            default: {
                int i = 0;
                // Any other type goes through getRGB per pixel, row by row, which yields default
                // ARGB values; the same byte swap is then applied.
                for (int y = 0; y < bit.getHeight(); y++) {
                    for (int j = 0; j < bit.getWidth(); j++) {
                        final int rgba = bit.getRGB(j, y);
                        bgTiles[i++] = (rgba >>> 24) << 24 | (rgba & 0xFF) << 16 | ((rgba >> 8) & 0xFF) << 8 | (rgba >> 16) & 0xFF;
                    }
                }
                break;
            }
        }
    }

    public final int[] bitCounts = new int[8];

    /**
     * buildTiles fills this with Tile objects keyed by boxed int ids.
     */
    public final HashMap objectCache = new HashMap();

    public final HashMap tileMap = new HashMap();

    public final List entries = new ArrayList();

    /**
     * Reads the value that starts at ptr by scanning forward; an 'R' outside a string marks an
     * indirect reference, whose bytes are fetched through objects and scanned in turn before
     * readOperand stores the value on XObject. Returns where the caller should resume in raw: ptr,
     * moved onto the 'R', for a reference, otherwise readOperand's result.
     */
    private static int parseValue(PdfObject XObject, int ptr, final byte[] raw, final int level, final ObjectList objects) {

        int valuePtr = ptr;
        int tokenEnd = ptr + 1;
        boolean isNum = true;
        boolean isRef = false;
        boolean hasEnd = false;
        boolean isString = false;
        // key starts as the object's own ref and is replaced by the "n g R" text once a reference
        // is followed.
        String key = XObject.getObjectRef();

        byte[] stream = raw;
        do {
            // Once a followed reference has resolved to a literal string, isString stops an 'R'
            // inside it from being taken as another reference.
            if ((stream[tokenEnd] == 'R') && !isString) {

                isRef = true;

                //find start of numbers
                int numStart = ptr;
                ptr = tokenEnd;
                // Skips any '[' and spaces from ptr so numStart lands on the first digit; for "[
                // 12 0 R" it stops at the '1'.
                while (stream[numStart] == '[' || PdfStreamScanner.isSpace(stream[numStart])) {
                    numStart++;
                }

                //get both numbers
                final int[] refValues = PdfStreamScanner.readRef(stream, numStart);

                final int ref = refValues[0];
                final int gen = refValues[1];
                final int refEnd = refValues[2];
                if (stream[refEnd] != 'R') {
                    throw new RuntimeException("ref=" + ref + " gen=" + gen + " 1. Unexpected value " + stream[refEnd] + ' ' + "in file - please send to Sample Software for analysis char=" + (char) stream[refEnd]);
                }
                key = new String(stream, numStart, refEnd + 1 - numStart);

                final boolean isStored = objects.isStored(ref);

                //ignore reference to object 0
                if (ref == 0) {
                    // ptr already points at the 'R', so the caller resumes after the reference
                    // with nothing set.
                    return ptr;
                }

                stream = objects.readObjectData(XObject, isStored, ref, gen);

                // handle null object being returned
                if (stream == null) {
                    // XObject is marked unresolved and ptr moves to the end of raw; the null
                    // stream also skips readOperand below.
                    XObject.setResolved(false);
                    ptr = raw.length;
                    break;
                } else if (stream.length == raw.length && ref == XObject.getObjectNumber()) {
                    // Same object number and same data length mean the reference points back at
                    // the object being parsed, so the value is left unset.
                    return ptr;
                }

                //detect string
                int xx = 0;
                // Only data longer than two bytes that begins with "<<" keeps xx at 0 without a
                // search; otherwise findObjectNumber skips an "n g obj" header.
                if (stream.length <= 2 || stream[0] != '<' || stream[1] != '<') {
                    xx = findObjectNumber(stream, 0);
                }

                isString = stream[xx] == '(';

                // When objects.isStored(ref) is true the returned bytes are taken to start with
                // the value, so scanning restarts at 0; otherwise skipToValue steps past the
                // header.
                if (!isStored) {
                    valuePtr = skipToValue(stream);
                } else {
                    valuePtr = 0;
                }
                // Scanning restarts inside the new bytes, and the loop's end test now uses the
                // referenced object's length.
                tokenEnd = valuePtr;

            } else {

                // A '[', '(' or '<' starts a compound or string value, so scanning stops with
                // hasEnd false and readOperand decides from the byte at valuePtr.
                if (stream[tokenEnd] == '[' || stream[tokenEnd] == '(' || stream[tokenEnd] == '<') {
                    break;
                }

                //single number or name
                if (stream[tokenEnd] == '>' || stream[tokenEnd] == '/') {
                    // A '>' or '/' ends a simple number or name token, which readOperand learns
                    // through hasEnd.
                    hasEnd = true;
                    break;
                } else {
                    // isNum stays true only while each byte seen is a space, '.' or digit, so "12
                    // 0" keeps it and "-3" clears it.
                    if (!(PdfStreamScanner.isSpace(stream[tokenEnd]) || stream[tokenEnd] == '.' || (((stream[tokenEnd] >= '0') && (stream[tokenEnd] <= '9'))))) {
                        isNum = false;
                    }
                }

            }
            // A '[' or '/' is not stepped over, so it is seen again on the next pass, where the
            // checks above break out.
            if (stream[tokenEnd] != '[' && stream[tokenEnd] != '/') {
                tokenEnd++;
            }
        } while (tokenEnd != stream.length);


        // do the work via call to function
        if (stream != null) {
            // After a followed reference, valuePtr indexes the referenced object's bytes, not raw.
            valuePtr = readOperand(XObject, level, objects, valuePtr, stream, hasEnd, isNum, key);
        }

        // For a reference the returned position must lie in raw, so ptr is used instead of
        // readOperand's result, which counts into the other array.
        if (!isRef) {
            return valuePtr;
        } else {
            return ptr;
        }
    }

    /**
     * Skips spaces, picks a reader from the first byte of the value, and returns the position
     * after what that reader consumed.
     */
    private static int readOperand(PdfObject XObject, int level, ObjectList objects, int ptr, byte[] stream, boolean hasEnd, boolean isNum, String key) {
        ptr = PdfStreamScanner.skipSpaces(stream, ptr);

        if (stream[ptr] == '/') {
            int count = 0;
            // A '/' with no later '/' in the stream is the final name and is read at once; with
            // more names ahead it falls through to the checks below.
            for (int ii = ptr + 1; ii < stream.length; ii++) {
                if (stream[ii] == '/') {
                    count++;
                }
            }

            //last name in the stream
            if (count == 0) {
                return StringParser.read(XObject, ptr, stream, level, objects);
            }
        }

        if (stream[ptr] == '(') {//literal string
            ptr = StringParser.read(XObject, ptr, stream, level, objects);

        } else if (stream[ptr] == '[') {

            ptr = AbstractImageWriter.applyFilter(XObject, ptr, stream, level, objects);

        } else {

            if (!hasEnd) {
                // Values not closed by '>' or '/' are read with key, which is the reference text
                // when one was followed; a failure is logged and ptr stays just past the skipped
                // spaces.
                try {
                    ptr = StringParser.read(XObject, key, ptr, stream, level, objects);
                } catch (final Exception e) {
                    ErrorLog.log("Exception: " + e.getMessage());
                }
            } else {

                if (isNum) { // convert to value

                    ptr = StringParser.read(XObject, ptr, stream, level, objects);
                } else { // parse as PDF object

                    ptr = StringParser.read(XObject, ptr, stream, level, objects);
                }
            }
        }
        return ptr;
    }

    /**
     * Returns the first non-space index after a leading "n g obj" header, or 0 when none is found.
     * The scan gives up at the first byte that is not a digit, space, 'o', 'b', 'j' or 'R', so for
     * "12 0 obj (x)" it returns the index of '('.
     */
    private static int findObjectNumber(final byte[] stream, int xx) {

        final int end = stream.length - 3;
        for (int ii = 3; ii < end; ii++) {

            //finish at end of obj header
            if (stream[ii - 2] == 'o' && stream[ii - 1] == 'b' && stream[ii] == 'j') {
                return PdfStreamScanner.skipSpaces(stream, ii + 1);
            } else if ((stream[ii] < '0' || stream[ii] > '9') && stream[ii] != 'o' && stream[ii] != 'b' && stream[ii] != 'j' && stream[ii] != 'R' && !PdfStreamScanner.isSpace(stream[ii])) {
                break;
            }
        }

        return 0;
    }

    /**
     * Finds the first "obj" anywhere in stream and returns the first non-space index after it;
     * with no "obj" it works from index 0. stream must not be empty, since stream[ptr] is read.
     */
    private static int skipToValue(byte[] stream) {
        int ptr = 0;
        // The search needs at least four bytes, because the first test looks at indexes 1 to 3.
        if (stream.length > 3) {
            int ii = 3;
            do {

                //stop at end of obj header
                if (stream[ii - 2] == 'o' && stream[ii - 1] == 'b' && stream[ii] == 'j') {
                    ptr = ii;
                    break;
                }

                ii++;
            } while (ii != stream.length);
        }

        //step past header
        if (stream[ptr] != '[' && stream[ptr] != '(' && stream[ptr] != '<') {
            ptr++;
        }

        return PdfStreamScanner.skipSpaces(stream, ptr);
    }

    public int[] dictPrefix = new int[4096];

    public byte[] dictChain = new byte[4096], dictSuffix = new byte[4096], dictFirst = new byte[4096];
    public byte[] dictLength = new byte[4096];
    public final byte[] outBuffer = new byte[4096];
    public final byte[] stackBuffer = new byte[4096];

    public final TileDecoder decoder = new TileDecoder();

    public ImageComponent[] filters;
    public ImageComponent colorSpace;
    public BoundsData bounds;

    public boolean complete;

    /** JP2 header: number of components (ihdr), colour specification method and enumerated colour space (colr), bit depths (bpcc) */
    public int componentCount;
    public int colourMethod;
    public int colourSpaceId;
    public byte[] bitDepths;

    public ImageGrid grid;

    public int offset;
    public int scale = 1;
    public byte[] rawData;

    public ImageData mask;

    public Tile tile;

// ==========================================================================================
//   ROUTINES FOR TILING IMAGES
// ------------------------------------------------------------------------------------------

    /**
     * divide the image up into tiles
     */
    public void buildTiles() {
        // Tile counts use ceiling division from the tile-grid origin, so a partial tile at the
        // right or bottom edge still counts; x1 - tileX0 = 1000 with tileWidth 256 gives 4
        // columns.
        final int gridWidth = (int) Math.ceil(1.0 * (grid.x1 - grid.tileX0) / grid.tileWidth);
        final int gridHeight = (int) Math.ceil(1.0 * (grid.y1 - grid.tileY0) / grid.tileHeight);

        int tileId = 0;

        for (int row = 0; row < gridHeight; row++) {
            for (int col = 0; col < gridWidth; col++) {

                final Tile tile = new Tile();

                // Each tile is its grid cell clipped to the image area x0..x1 by y0..y1, so edge
                // tiles can be smaller than tileWidth by tileHeight.
                tile.x0 = Math.max(grid.tileX0 + col * grid.tileWidth, grid.x0);
                tile.y0 = Math.max(grid.tileY0 + row * grid.tileHeight, grid.y0);
                tile.x1 = Math.min(grid.tileX0 + (col + 1) * grid.tileWidth, grid.x1);
                tile.y1 = Math.min(grid.tileY0 + (row + 1) * grid.tileHeight, grid.y1);

                //Create a component per subsampling factor.
                for (int j = 0; j < grid.numComponents; j++) {
                    // subsampling[j] holds the horizontal factor at index 1 and the vertical
                    // factor at index 2; component bounds are the tile bounds divided by these and
                    // rounded up, so x0 = 5 with factor 2 gives 3.
                    final int hb = grid.subsampling[j][1];
                    final int vb = grid.subsampling[j][2];
                    final TileComponent component = new TileComponent();
                    component.x0 = (int) Math.ceil(1.0 * tile.x0 / hb);
                    component.x1 = (int) Math.ceil(1.0 * tile.x1 / hb);
                    component.y0 = (int) Math.ceil(1.0 * tile.y0 / vb);
                    component.y1 = (int) Math.ceil(1.0 * tile.y1 / vb);
                    tile.components.add(component);
                }

                // Ids run from 0 in row-major order, so tile (row, col) is stored under row *
                // gridWidth + col, replacing any entry already held under that id.
                objectCache.put(tileId, tile);

                tileId += 1;
            }
        }

    }

    /**
     * split the area of tileParams into grid cells and record the cells and their bounds
     */
    public static void fillTileGrid(final TileGrid tileGrid, final TileBand tileParams, final int logTileWidth, final int logTileHeight) {
        // Cell sizes are powers of two given as log2 values, so logTileWidth 6 gives 64-wide
        // cells.
        final int tw = 1 << logTileWidth;
        final int th = 1 << logTileHeight;

        // The band's extent is divided by the cell size, rounding the start down and the end up,
        // so partly covered cells are included; minX 70 and maxX 200 with width 64 give x from 1
        // to 3.
        final int startPixelX = tileParams.minX >> logTileWidth;
        final int startPixelY = tileParams.minY >> logTileHeight;
        final int endPixelX = tileParams.maxX + tw - 1 >> logTileWidth;
        final int endPixelY = tileParams.maxY + th - 1 >> logTileHeight;

        final PrecinctInfo tileGridLayout = tileGrid.layout;
        final List tileGridCells = tileParams.blocks;
        final List tileGridBounds = tileParams.codeBlocks;

        for (int y = startPixelY; y < endPixelY; y++) {
            for (int x = startPixelX; x < endPixelX; x++) {

                final CodeBlock cell = new CodeBlock();
                cell.xOffset = x;
                cell.yOffset = y;
                cell.x0 = x * tw;
                cell.y0 = y * th;
                cell.x1 = (x + 1) * tw;
                cell.y1 = (y + 1) * th;
                cell.tbx0 = Math.max(tileParams.minX, cell.x0);
                cell.tby0 = Math.max(tileParams.minY, cell.y0);
                cell.tbx1 = Math.min(tileParams.maxX, cell.x1);
                cell.tby1 = Math.min(tileParams.maxY, cell.y1);

                // The precinct number is the clipped cell's offset in the band divided by the
                // precinct size, counted row-major across numPrecinctsWide; offset (130, 70) with
                // 128x64 precincts and 3 across gives 1 + 1 * 3 = 4.
                final int tileNumInGrid = (int) Math.floor((double) (cell.tbx0 - tileParams.minX) / (double) tileGridLayout.precinctWidthInSubband) + (int) Math.floor((double) (cell.tby0 - tileParams.minY) / (double) tileGridLayout.precinctHeightInSubband) * tileGridLayout.numPrecinctsWide;
                cell.precinctNumber = tileNumInGrid;
                cell.subbandType = tileParams.type;
                cell.lBlock = 3;
                // Cells whose clipped area is empty are dropped and get no bounds entry.
                if ((cell.tbx1 > cell.tbx0) && (cell.tby1 > cell.tby0)) {
                    tileGridCells.add(cell);
                    CellBounds b;
                    // When the list already has an entry at index tileNumInGrid, that entry is
                    // widened to include x and y; otherwise a new one-cell entry is appended at
                    // the end of the list.
                    if (tileGridBounds.size() > tileNumInGrid) {
                        b = (CellBounds) tileGridBounds.get(tileNumInGrid);
                        if (x < b.minX) {
                            b.minX = x;
                        } else if (x > b.maxX) {
                            b.maxX = x;
                        }
                        if (y < b.minY) {
                            b.minY = y;
                        } else if (y > b.maxY) {
                            b.maxY = y;
                        }
                    } else {
                        b = new CellBounds();
                        b.minY = y;
                        b.maxY = y;
                        b.minX = x;
                        b.maxX = x;
                        tileGridBounds.add(b);
                    }
                    cell.source = b;
                }
            }
        }
    }
}
