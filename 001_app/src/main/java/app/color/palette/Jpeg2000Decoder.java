/*
 * Decodes JPEG 2000 data, either a bare codestream or a JP2 box file, into a BufferedImage or into
 * interleaved component bytes. parseCodestream walks boxes and marker segments into an
 * ObjectReader: its grid, its tiles in objectCache and its coding-style and quantization records
 * drive every later step. The reader's complete flag decides whether a marker updates image-wide
 * defaults or the current tile. For each tile and component, decodeTileComponent entropy-decodes
 * and dequantises code blocks through dequantiseSubband, composes the subbands and upsamples; a
 * packer then turns the float samples into bytes, with an inverse colour transform or a palette
 * where needed. Per-tile results are stitched into one buffer by tile origin, and decoding clears
 * the reader's tile data, so a parsed reader serves one decode pass only.
 */
package app.color.palette;

import app.image.AbstractImageWriter;
import app.image.ImageDecoder;
import app.jpeg2000.block.ArithmeticDecoder;
import app.jpeg2000.block.BitPlaneDecoder;
import app.jpeg2000.block.CodeBlock;
import app.jpeg2000.block.PacketBitReader;
import app.jpeg2000.block.PrecinctBlockIterator;
import app.jpeg2000.block.PrecinctInfo;
import app.jpeg2000.block.PrecinctPositionIterator;
import app.jpeg2000.block.TileBand;

import java.awt.Transparency;
import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.WritableRaster;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import image.decode.BigEndianReader;
import image.decode.BitReader;
import org.jpedal.decode.BoundsData;
import org.jpedal.decode.ObjectReader;
import org.jpedal.decode.ComponentMapping;
import org.jpedal.decode.LayerResolutionIterator;
import org.jpedal.image.ImageData;
import org.jpedal.image.codec.tiles.ImageGrid;
import org.jpedal.image.color.ImageComponent;
import org.jpedal.util.Tile;
import org.jpedal.util.TileComponent;
import org.jpedal.util.TileGrid;
import org.jpedal.utils.ErrorLog;

/**
 * JPEG2000 decoder supporting JP2 files and raw codestreams.
 */
public final class Jpeg2000Decoder extends AbstractImageWriter implements ImageDecoder
{
    /**
     * Reader parsed by the latest decodeRaw call; decode(byte[]) and decode(File) parse into a
     * local reader and leave this untouched, so it stays null until decodeRaw has run once.
     */
    private ObjectReader decodedImage;

    /** Parsed codestream of the most recent decodeRaw(). */
    public final ObjectReader getDecodedImage()
    {
        // By the time this is set, decodeRaw has already cleared its objectCache, so only
        // header-level data such as grid, colour fields and palette are still useful.
        return decodedImage;
    }

    //Decode an input stream into a buffered image
    @Override
    public final BufferedImage decode(final byte[] data) throws Exception
    {
        // Signature and file-type checks in readJp2Signature throw from here; exceptions inside
        // tile data do not, because readCodestreamMarkers logs them and keeps parsing.
        final ObjectReader commandList = parseCodestream(data);

        // Three routes: a palette together with a single codestream component takes the index path
        // below, colour space id 12 without that goes to decodeComponentsImage, and everything
        // else goes to decodeFromTiles.
        if (commandList.mask != null && commandList.grid.numComponents == 1)
        { // Palette indexed image
            final ImageGrid decodeParams = commandList.grid;
            final List<org.jpedal.o.d.TileSamples> resultImages = new ArrayList<>();

            // Only component 0 is decoded, since this path requires exactly one component; its
            // resolution entries are cleared straight afterwards to free memory, so the tile
            // cannot be decoded a second time.
            for (int currentTile = 0; currentTile < commandList.objectCache.size(); currentTile++)
            { // For every tile
                final Tile currentTileObj = (Tile) commandList.objectCache.get(currentTile);
                final org.jpedal.o.d.TileSamples resultTile = decodeTileComponent(commandList, currentTileObj, 0);
                ((TileComponent) currentTileObj.components.get(0)).entries.clear();

                // The byte buffer becomes the tile's payload for merging; mergeTileComponents
                // reads it at numComponents bytes per pixel, which is 1 here.
                final byte[] indexData = new byte[resultTile.width * resultTile.height];
                resultTile.bytes = indexData;

                int workingValue = 0;
                final float[] samples = resultTile.samples;
                // subsampling[0][0] + 1 is the component precision, so a stored 7 gives precision
                // 8 and a shift of 0, and a stored 3 gives precision 4 and a shift of -4.
                final int bitShiftAmount = decodeParams.subsampling[0][0] + 1 - 8;

                // Eight-bit indices: samples centred on zero are moved up by 128.5, truncated and
                // clamped to 0..255, so -3.2 becomes index 125 and 0 becomes 128.
                if (bitShiftAmount == 0)
                {
                    for (final float currentSample : samples)
                    {
                        indexData[workingValue++] = (byte) (int) (currentSample <= -127.5F ? 0.0F : currentSample >= 127.5F ? 255.0F : currentSample + 128.5F);
                    }
                }
                else if (bitShiftAmount < 0)
                {
                    // Below eight bits the offset is half the index range: for precision 4,
                    // baseOffsetValue is 8 and safeMaxValue is 15, so -2.6 gives 5.4, truncated to
                    // index 5, and any sample above 7 clamps to 15.
                    final float baseOffsetValue = 1 << decodeParams.subsampling[0][0];
                    final int safeMaxValue = (1 << decodeParams.subsampling[0][0] + 1) - 1;

                    for (final float currentSample : samples)
                    {
                        indexData[workingValue++] = (byte) (int) Math.max(0.0F, Math.min(currentSample + baseOffsetValue, safeMaxValue));
                    }
                }
                resultImages.add(resultTile);
            }

            // Tiles are dropped from the reader once decoded; resultImages now holds the only
            // references to their data.
            commandList.objectCache.clear();

            final byte[] indices;
            // A single tile already covers the whole image, so its buffer is used directly and the
            // row copy is skipped.
            if (resultImages.size() == 1)
            { // Single tile
                indices = resultImages.get(0).bytes;
            }
            else
            {
                indices = mergeTileComponents(decodeParams, resultImages);
            }

            // Colour space id 12 from the colour specification box sends palette entries through
            // the four-column path; otherwise each entry supplies as many bytes as the palette has
            // columns.
            if (commandList.colourSpaceId == 12)
            {
                return applyPaletteCmyk(commandList, decodeParams, indices);
            }
            return applyPalette(commandList, decodeParams, indices);
        }
        else if (commandList.colourSpaceId == 12)
        {
            return decodeComponentsImage(commandList);
        }
        else
        {
            return decodeFromTiles(commandList);
        }
    }

    /** Maps palette indices to palette entries in an image of the palette's column count. */
    private static final BufferedImage applyPalette(final ObjectReader commandList, final ImageGrid dimensions, final byte[] indices)
    {
        // paethPredictor picks a gray or sRGB model from the palette column count (1 to 4) and
        // returns null for any other count, in which case null is handed back without any fill.
        final BufferedImage imageResult = paethPredictor(commandList.mask.columns, dimensions.x1, dimensions.y1);
        if (imageResult != null)
        {
            // Filling the raster's backing array in sequence matches its pixel-interleaved layout:
            // each index expands to all columns of its entry, one byte per column, so with two
            // columns an index whose entry is {200, 17} writes 200 then 17 for that pixel.
            final byte[] imageData = ((DataBufferByte) imageResult.getRaster().getDataBuffer()).getData();
            int workingValue = 0;
            for (final byte index : indices)
            {
                // Masking with 0xFF turns the signed byte back into 0..255, so index bytes above
                // 127 address entries 128..255 instead of going negative.
                final int[] entry = commandList.mask.values[index & 0xFF];
                for (final int entryValue : entry)
                {
                    imageData[workingValue++] = (byte) entryValue;
                }
            }
        }
        return imageResult;
    }

    /** Maps palette indices to four-component palette entries and converts them to an RGB image. */
    private static final BufferedImage applyPaletteCmyk(final ObjectReader commandList, final ImageGrid dimensions, final byte[] indices)
    {
        // Four bytes per pixel of an x1 by y1 image, matching palette entries of four columns
        // each, laid out in index order.
        final byte[] paletteData = new byte[4 * dimensions.x1 * dimensions.y1];
        int workingValue = 0;
        for (final byte index : indices)
        {
            final int[] entry = commandList.mask.values[index & 0xFF];
            for (final int entryValue : entry)
            {
                paletteData[workingValue] = (byte) entryValue;
                workingValue++;
            }
        }

        // The output is three bytes per pixel in TYPE_3BYTE_BGR's stored order;
        // PaletteQuantizer.quantizePixel receives each pixel index in turn together with the
        // four-byte source and this target array.
        final BufferedImage imageResult = new BufferedImage(dimensions.x1, dimensions.y1, BufferedImage.TYPE_3BYTE_BGR);
        final byte[] imageData = ((DataBufferByte) imageResult.getRaster().getDataBuffer()).getData();
        int pixelIndex = 0;
        final int pixelCount = dimensions.x1 * dimensions.y1;
        final PaletteQuantizer colorMap = new PaletteQuantizer();
        while (pixelIndex < pixelCount)
        {
            colorMap.quantizePixel(pixelIndex++, paletteData, imageData);
        }
        return imageResult;
    }

    /**
     * Non-palette route for colour space id 12: decodes every component of every tile, packs them
     * into interleaved bytes per tile, merges the tiles and hands the result to toBufferedImage
     * for a three-byte BGR image.
     */
    private static final BufferedImage decodeComponentsImage(final ObjectReader commandList)
    {
        final ImageGrid decodeParams = commandList.grid;
        final int numberOfComponents = decodeParams.numComponents;

        final List<org.jpedal.o.d.TileSamples> resultImages = new ArrayList<>();

        for (int currentTile = 0; currentTile < commandList.objectCache.size(); currentTile++)
        { // For every tile
            final Tile currentTileObj = (Tile) commandList.objectCache.get(currentTile);
            final org.jpedal.o.d.TileSamples[] imageData = new org.jpedal.o.d.TileSamples[numberOfComponents];

            for (int channelIndex = 0; channelIndex < numberOfComponents; channelIndex++)
            { // For every component
                imageData[channelIndex] = decodeTileComponent(commandList, currentTileObj, channelIndex); // Decode a tile component
                final TileComponent componentObj = (TileComponent) currentTileObj.components.get(channelIndex);
                // Freed as soon as the component is decoded; the resolution data is rebuilt only
                // by parsing again.
                componentObj.entries.clear();
            }

            // Component 0's TileSamples carries the tile origin and receives the packed bytes,
            // standing for the whole tile from here on.
            final org.jpedal.o.d.TileSamples resultTile = imageData[0];
            // One byte per component per pixel, sized from component 0; the other components are
            // written into the same layout, so their sample counts are expected to match it after
            // the resampling in decodeTileComponent.
            byte[] rawData = new byte[resultTile.width * resultTile.height * numberOfComponents];

            resultTile.bytes = rawData;

            // transform 1 from the coding style selects the inverse component transform, which
            // reads four components; any other value level-shifts each component on its own.
            if (currentTileObj.header.transform == 1)
            {
                applyInverseColourTransform(imageData, commandList, currentTileObj, rawData);
            }
            else
            {
                packComponentsUnsigned(numberOfComponents, imageData, commandList, rawData);
            }

            resultImages.add(resultTile);
        }

        commandList.objectCache.clear();

        final byte[] consolidatedData;

        if (resultImages.size() == 1)
        { // Single tile
            consolidatedData = resultImages.get(0).bytes;
        }
        else
        {
            consolidatedData = mergeTileComponents(decodeParams, resultImages);
        }

        // The merged buffer is interleaved at numComponents bytes per pixel across x1 by y1.
        return toBufferedImage(decodeParams, consolidatedData);
    }

    /**
     * Copies each tile's row-major interleaved bytes into a whole-image buffer at the tile origin.
     * Example: 3 components, image width 100, tile at x 64, y 32 and 36 wide: offsetX is 192 and
     * the stride 300, so its first row lands at 32*300+192 = 9792 and each row copies 108 bytes.
     * Tile x and y come from the component origin set in decodeTileComponent, so every tile must
     * lie inside x1 by y1.
     */
    private static final byte[] mergeTileComponents(final ImageGrid dimensions, final List<org.jpedal.o.d.TileSamples> tileImages)
    {
        final byte[] result = new byte[dimensions.numComponents * dimensions.x1 * dimensions.y1];
        final int componentCount = dimensions.numComponents;
        final int componentStride = dimensions.x1 * componentCount;

        for (final org.jpedal.o.d.TileSamples tile : tileImages)
        {
            final byte[] rawData = tile.bytes;

            final int offsetX = tile.x * componentCount;
            final int offsetY = tile.y;
            final int rowLength = tile.width * componentCount;
            final int numberOfRows = tile.height;

            for (int rowIndex = 0; rowIndex < numberOfRows; rowIndex++)
            {
                System.arraycopy(rawData, rowIndex * rowLength, result, (rowIndex + offsetY) * componentStride + offsetX, rowLength);
            }

            // The tile buffer is released after copying; the merged array is now the only copy.
            tile.bytes = null;
        }
        return result;
    }

    /**
     * Level-shifts each component independently into one byte and writes it at offset channelIndex
     * with stride numberOfComponents, giving pixel-interleaved output.
     */
    private static final void packComponentsUnsigned(
            final int numberOfComponents,
            final org.jpedal.o.d.TileSamples[] imageComponents,
            final ObjectReader commandList,
            final byte[] rawData)
    {
        for (int channelIndex = 0; channelIndex < numberOfComponents; channelIndex++)
        {
            final float[] samples = imageComponents[channelIndex].samples;
            // The shift maps the precision down to 8 bits. At precision 12 (stored 11) the shift
            // is 4, baseOffsetValue 2048.5 and shiftedMaxValue 2040, so a sample of 100 gives
            // (int) 2148.5 = 2148, shifted to 134; at precision 8 the shift is 0, the offset 128.5
            // and the clamp bound 127.
            final int bitShiftAmount = (commandList.grid.subsampling[channelIndex][0] + 1) - 8;
            final float baseOffsetValue = (128 << bitShiftAmount) + 0.5F;
            final float shiftedMaxValue = (int) (127.5F * (1 << bitShiftAmount));
            final float shiftedMinValue = -shiftedMaxValue;

            int workingValue = channelIndex;

            for (final float currentSample : samples)
            {
                // Samples at or beyond the centred bounds clamp to 0 or 255 before any arithmetic,
                // so the shifted value never leaves the byte range.
                rawData[workingValue] = (byte) (currentSample <= shiftedMinValue ? 0 : currentSample >= shiftedMaxValue ? 255 : (int) (currentSample + baseOffsetValue) >> bitShiftAmount);
                workingValue += numberOfComponents;
            }
        }
    }

    /**
     * Inverts the component transform for four-component tiles, writing R, G, B and the fourth
     * component as four interleaved bytes per pixel. All constants come from component 0's
     * precision, and the tile's wavelet flag picks the formula: 0 uses the real-valued YCbCr
     * inverse, anything else the integer one.
     */
    private static final void applyInverseColourTransform(
            final org.jpedal.o.d.TileSamples[] imageData,
            final ObjectReader commandList,
            final Tile currentTileObj,
            final byte[] rawData)
    {
        int workingValue = 0;
        final float[] rawY = imageData[0].samples;
        final float[] rawCb = imageData[1].samples;
        final float[] rawCr = imageData[2].samples;
        final float[] rawAlpha = imageData[3].samples;

        final int bitShiftAmount = (commandList.grid.subsampling[0][0] + 1) - 8;
        final float baseOffsetValue = (128 << bitShiftAmount) + 0.5F;
        // safeMaxValue is 255 scaled to the component precision (255 at 8 bits, 4080 at 12);
        // colour results at or below 0 become 0, at or above it 255, and in-range values are
        // truncated then shifted right.
        final float safeMaxValue = 255 * (1 << bitShiftAmount);
        // The fourth component is still centred on zero when tested, so it clamps at plus or minus
        // half the colour range and only then gets the offset added.
        final float alphaMinValue = -(safeMaxValue * 0.5F);
        final float alphaMaxValue = safeMaxValue * 0.5F;

        if (currentTileObj.header.wavelet == 0)
        {

            for (int loopIndex = 0; loopIndex < rawY.length; loopIndex++)
            {
                final double samplePosition = rawY[loopIndex] + baseOffsetValue;
                final double cb = rawCb[loopIndex];
                final double cr = rawCr[loopIndex];
                final double alphaValue = rawAlpha[loopIndex];

                // Example at 8 bits with Y 0, Cb 0 and Cr 10: samplePosition is 128.5, r 142.52, g
                // 121.36 and b 128.5, written as 142, 121 and 128.
                final double r = samplePosition + 1.402 * cr;
                final double g = samplePosition - 0.34413 * cb - 0.71414 * (cr);
                final double b = samplePosition + 1.772 * (cb);

                rawData[workingValue++] = (r <= 0.0) ? (byte) 0 : (r >= safeMaxValue) ? (byte) 255 : (byte) ((int) r >> (bitShiftAmount));

                rawData[workingValue++] = (g <= 0.0) ? (byte) 0 : (g >= safeMaxValue) ? (byte) 255 : (byte) ((int) g >> (bitShiftAmount));

                rawData[workingValue++] = (b <= 0.0) ? (byte) 0 : (b >= safeMaxValue) ? (byte) 255 : (byte) ((int) b >> (bitShiftAmount));

                rawData[workingValue++] = (alphaValue <= alphaMinValue) ? (byte) 0 : (alphaValue >= alphaMaxValue) ? (byte) 255 : (byte) ((int) (alphaValue + baseOffsetValue) >> (bitShiftAmount));
            }
        }
        else
        {

            for (int loopIndex = 0; loopIndex < rawY.length; loopIndex++)
            {
                final double samplePosition = rawY[loopIndex] + baseOffsetValue;
                final double cb = rawCb[loopIndex];
                final double cr = rawCr[loopIndex];
                final double alphaValue = rawAlpha[loopIndex];

                // The sum is truncated to int before the arithmetic shift, which floors it.
                // Example at 8 bits with Y 100, Cb 3 and Cr -9: -6 >> 2 is -2, so g = 228.5 + 2 =
                // 230.5, r = 221.5 and b = 233.5, written as 230, 221 and 233.
                final double g = samplePosition - (((int) (cb + cr)) >> 2);
                final double r = g + cr;
                final double b = g + cb;

                rawData[workingValue++] = (r <= 0.0) ? (byte) 0 : (r >= safeMaxValue) ? (byte) 255 : (byte) ((int) r >> (bitShiftAmount));

                rawData[workingValue++] = (g <= 0.0) ? (byte) 0 : (g >= safeMaxValue) ? (byte) 255 : (byte) ((int) g >> (bitShiftAmount));

                rawData[workingValue++] = (b <= 0.0) ? (byte) 0 : (b >= safeMaxValue) ? (byte) 255 : (byte) ((int) b >> (bitShiftAmount));

                rawData[workingValue++] = (alphaValue <= alphaMinValue) ? (byte) 0 : (alphaValue >= alphaMaxValue) ? (byte) 255 : (byte) ((int) (alphaValue + baseOffsetValue) >> (bitShiftAmount));
            }
        }
    }

    /**
     * Same stitching as mergeTileComponents, but a lone tile's buffer is returned as it stands;
     * decodeRaw uses this as its last step.
     */
    private static final byte[] mergeComponentBytes(final List<org.jpedal.o.d.TileSamples> tileImages, final ImageGrid dimensions)
    {
        final byte[] result;

        if (tileImages.size() == 1)
        {
            result = tileImages.get(0).bytes;
        }
        else
        {
            final int componentCount = dimensions.numComponents;
            result = new byte[componentCount * dimensions.x1 * dimensions.y1];

            final int componentStride = componentCount * dimensions.x1;

            for (final org.jpedal.o.d.TileSamples tile : tileImages)
            {
                final byte[] rawData = tile.bytes;

                final int offsetX = tile.x * componentCount;
                final int offsetY = tile.y;
                final int rowLength = tile.width * componentCount;
                final int numberOfRows = tile.height;

                for (int rowIndex = 0; rowIndex < numberOfRows; rowIndex++)
                {
                    System.arraycopy(rawData, rowIndex * rowLength, result, (rowIndex + offsetY) * componentStride + offsetX, rowLength);
                }

                tile.bytes = null;
            }
        }
        return result;
    }

    /**
     * Turns interleaved component bytes into a TYPE_3BYTE_BGR image of x1 by y1 pixels by handing
     * each pixel index, the source bytes and the raster array to PaletteQuantizer.quantizePixel;
     * the result has three bytes per pixel whatever numComponents is.
     */
    private static final BufferedImage toBufferedImage(final ImageGrid dimensions, final byte[] rawData)
    {
        final BufferedImage imageResult = new BufferedImage(dimensions.x1, dimensions.y1, BufferedImage.TYPE_3BYTE_BGR);
        final byte[] consolidatedData = ((DataBufferByte) imageResult.getRaster().getDataBuffer()).getData();
        int workingValue = 0;

        final int pixelCount = dimensions.x1 * dimensions.y1;
        final PaletteQuantizer colorMap = new PaletteQuantizer();
        while (workingValue < pixelCount)
        {
            colorMap.quantizePixel(workingValue++, rawData, consolidatedData);
        }
        return imageResult;
    }

    /**
     * General route: decodes all components of each tile, converts them to bytes in
     * applyInverseTransforms and assembles an image whose colour model paethPredictor picks from
     * the component count.
     */
    private static final BufferedImage decodeFromTiles(final ObjectReader commandList)
    {
        final ImageGrid decodeParams = commandList.grid;

        final int numberOfComponents = decodeParams.numComponents;

        final List<org.jpedal.o.d.TileSamples> resultImages = new ArrayList<>();

        for (int currentTile = 0; currentTile < commandList.objectCache.size(); currentTile++)
        { // For every tile

            final Tile currentTileObj = (Tile) commandList.objectCache.get(currentTile);
            final org.jpedal.o.d.TileSamples[] imageData = new org.jpedal.o.d.TileSamples[numberOfComponents];

            for (int channelIndex = 0; channelIndex < numberOfComponents; channelIndex++)
            { // For every component
                imageData[channelIndex] = decodeTileComponent(commandList, currentTileObj, channelIndex); // Decode a tile component
                final TileComponent comp = (TileComponent) currentTileObj.components.get(channelIndex);
                comp.entries.clear();
            }

            // Component 0's holder represents the tile from here on, carrying its origin and
            // either the finished image or the byte buffer.
            final org.jpedal.o.d.TileSamples subSubImage = imageData[0];

            byte[] rawData = null;

            // A single-tile image is decoded straight into the final raster, avoiding a second
            // buffer and copy; with several tiles each one gets its own byte array, stitched into
            // a fresh image afterwards.
            if (commandList.objectCache.size() == 1)
            {
                subSubImage.image = paethPredictor(numberOfComponents, subSubImage.width, subSubImage.height); // Default color model
                if (subSubImage.image != null)
                {
                    rawData = ((DataBufferByte) subSubImage.image.getRaster().getDataBuffer()).getData();
                }
            }
            else
            {
                rawData = new byte[subSubImage.width * subSubImage.height * numberOfComponents];

                subSubImage.bytes = rawData;
            }
            // Only the single-tile case can leave rawData null, when the component count is
            // outside 1..4 and paethPredictor had no model for it.
            if (rawData == null)
            {
                throw new RuntimeException("Exception in decoding Jpeg2000 data");
            }

            // Writes three or four bytes per pixel when a component transform applies, otherwise
            // numberOfComponents bytes per pixel.
            applyInverseTransforms(commandList, numberOfComponents, currentTileObj, imageData, rawData);

            // Float samples are no longer needed once converted, so they are dropped before the
            // tile is kept.
            subSubImage.samples = null;

            resultImages.add(subSubImage);
        }

        commandList.objectCache.clear();

        if (resultImages.size() == 1)
        { // Single tile
            // The single tile was filled in place above, so its image is already complete.
            return resultImages.get(0).image;
        }
        else
        { // If multiple tiles recombine them

            // Default color model
            BufferedImage result = paethPredictor(decodeParams.numComponents, decodeParams.x1, decodeParams.y1);
            // A multi-tile image whose component count paethPredictor cannot model yields null
            // rather than an exception.
            if (result == null)
            {
                return result;
            }

            final byte[] dst = ((DataBufferByte) result.getRaster().getDataBuffer()).getData();

            final int componentCount = decodeParams.numComponents;
            final int componentStride = componentCount * decodeParams.x1;

            for (final org.jpedal.o.d.TileSamples tile : resultImages)
            {
                final byte[] rawData = tile.bytes;

                final int offsetX = tile.x * componentCount;
                final int offsetY = tile.y;
                final int rowLength = tile.width * componentCount;
                final int numberOfRows = tile.height;

                for (int rowIndex = 0; rowIndex < numberOfRows; rowIndex++)
                {
                    // Same row placement as mergeTileComponents, written straight into the
                    // raster's own array.
                    System.arraycopy(rawData, rowIndex * rowLength, dst, (rowIndex + offsetY) * componentStride + offsetX, rowLength);
                }

                tile.bytes = null;
            }
            return result;
        }
    }

    /**
     * Converts one tile's decoded components into bytes in rawData. A nonzero transform applies an
     * inverse component transform; without one, colour space id 18 with three components still
     * gets the YCbCr inverse, and everything else is level-shifted per component. Channel
     * definitions from the JP2 header may reorder channels through selectFloatComponent and
     * selectByteComponent.
     */
    private static final void applyInverseTransforms(
            final ObjectReader commandList,
            final int numberOfComponents,
            final Tile currentTileObj,
            final org.jpedal.o.d.TileSamples[] imageData,
            final byte[] rawData)
    {
        // Components 0 to 2 are used as Y, Cb and Cr; a fourth component, when there are exactly
        // four, is written as a level-shifted fourth byte after B.
        if (currentTileObj.header.transform != 0) // If YCC color space
        {
            int workingValue = 0;

            final boolean hasAlphaChannel = numberOfComponents == 4;
            final boolean useReversibleTransform = currentTileObj.header.wavelet != 0;

            // The constants are those of packComponentsUnsigned, taken from component 0; the
            // strict bound tests give the same bytes at the bounds, because the bound itself
            // shifted right is already 255 or 0.
            final int bitShiftAmount = (commandList.grid.subsampling[0][0] + 1) - 8;
            final double baseOffsetValue = (128 << bitShiftAmount) + 0.5F;
            final int safeMaxValue = 255 * (1 << bitShiftAmount);

            if (!useReversibleTransform)
            { // irreversible transform (9-7)
                // projectionIndex advances once per pixel whenever alpha is written, so it stays
                // equal to loopIndex.
                int projectionIndex = 0;
                // Here the channel mapping acts on inputs: selectFloatComponent may return a
                // different component's samples for each of Y, Cb, Cr and alpha.
                final float[] rawY = selectFloatComponent(imageData, 0, commandList);
                final float[] rawCb = selectFloatComponent(imageData, 1, commandList);
                final float[] rawCr = selectFloatComponent(imageData, 2, commandList);
                final float[] alphaSamples = hasAlphaChannel ? selectFloatComponent(imageData, 3, commandList) : null;
                for (int loopIndex = 0; loopIndex < rawY.length; loopIndex++)
                {
                    final double samplePosition = rawY[loopIndex] + baseOffsetValue;
                    final double cb = rawCb[loopIndex];
                    final double cr = rawCr[loopIndex];
                    final double r = samplePosition + 1.402 * cr;
                    final double g = samplePosition - 0.34413 * cb - 0.71414 * (cr);
                    final double b = samplePosition + 1.772 * (cb);
                    rawData[workingValue++] = (r < 0.0) ? (byte) 0 : (r > safeMaxValue) ? (byte) 255 : (byte) ((int) r >> (bitShiftAmount));
                    rawData[workingValue++] = (g < 0.0) ? (byte) 0 : (g > safeMaxValue) ? (byte) 255 : (byte) ((int) g >> (bitShiftAmount));
                    rawData[workingValue++] = (b < 0.0) ? (byte) 0 : (b > safeMaxValue) ? (byte) 255 : (byte) ((int) b >> (bitShiftAmount));
                    if (hasAlphaChannel)
                    {
                        final double v = alphaSamples[projectionIndex++] + baseOffsetValue;
                        rawData[workingValue++] = (v < 0.0) ? (byte) 0 : (v > safeMaxValue) ? (byte) 255 : (byte) ((int) v >> (bitShiftAmount));
                    }
                }
            }
            else
            { // reversible transform (5-3)
                // Scratch for one pixel; in this branch the mapping acts on outputs, choosing
                // which computed byte goes into each output slot.
                final byte[] valuesByte = new byte[4];
                final float[] rawY = imageData[0].samples;
                final float[] rawCb = imageData[1].samples;
                final float[] rawCr = imageData[2].samples;
                final float[] alphaSamples = hasAlphaChannel ? imageData[3].samples : null;


                for (int loopIndex = 0; loopIndex < rawY.length; loopIndex++)
                {
                    final double samplePosition = rawY[loopIndex] + baseOffsetValue;
                    final double cb = rawCb[loopIndex];
                    final double cr = rawCr[loopIndex];
                    // Same integer inverse as applyInverseColourTransform, with its flooring
                    // shift.
                    final double g = samplePosition - (((int) (cr + cb)) >> 2);

                    final double r = g + cr;
                    final double b = g + cb;
                    valuesByte[0] = (r < 0.0) ? (byte) 0 : (r > safeMaxValue) ? (byte) 255 : (byte) ((int) r >> (bitShiftAmount));

                    valuesByte[1] = (g < 0.0) ? (byte) 0 : (g > safeMaxValue) ? (byte) 255 : (byte) ((int) g >> (bitShiftAmount));

                    valuesByte[2] = (b < 0.0) ? (byte) 0 : (b > safeMaxValue) ? (byte) 255 : (byte) ((int) b >> (bitShiftAmount));

                    rawData[workingValue++] = selectByteComponent(valuesByte, 0, commandList);
                    rawData[workingValue++] = selectByteComponent(valuesByte, 1, commandList);
                    rawData[workingValue++] = selectByteComponent(valuesByte, 2, commandList);
                    if (hasAlphaChannel)
                    {
                        final double alphaValue = alphaSamples[loopIndex] + baseOffsetValue;
                        // The fourth byte is computed before selectByteComponent runs for slot 3,
                        // so that slot reads a value from this pixel.
                        valuesByte[3] = (alphaValue < 0.0) ? (byte) 0 : (alphaValue > safeMaxValue) ? (byte) 255 : (byte) ((int) alphaValue >> (bitShiftAmount));
                        rawData[workingValue++] = selectByteComponent(valuesByte, 3, commandList);
                    }
                }
            }
        }
        else
        { //If no YCC color space
            int workingValue = 0;
            // With no component transform, colour space id 18 with exactly three components still
            // gets the real-valued YCbCr-to-RGB inverse; any other combination is level-shifted
            // component by component.
            final boolean isYCCKColorspace = (commandList.colourSpaceId == 18) && (numberOfComponents == 3);

            if (isYCCKColorspace)
            {
                // Convert YCC to RGB and write the bytes
                final float[] rawY = selectFloatComponent(imageData, 0, commandList);
                final float[] rawCb = selectFloatComponent(imageData, 1, commandList);
                final float[] rawCr = selectFloatComponent(imageData, 2, commandList);

                final int bitShiftAmount = (commandList.grid.subsampling[0][0] + 1) - 8;
                final double baseOffsetValue = (128 << bitShiftAmount) + 0.5F;
                final int safeMaxValue = 255 * (1 << bitShiftAmount);
                final int pixelCount = rawY.length;


                for (int loopIndex = 0; loopIndex < pixelCount; loopIndex++)
                {
                    // Same coefficients and clamping as the irreversible branch above, with Y, Cb
                    // and Cr taken through the channel mapping.
                    final double r = rawY[loopIndex] + baseOffsetValue + 1.402 * rawCr[loopIndex];
                    final double g = rawY[loopIndex] + baseOffsetValue - 0.34413 * rawCb[loopIndex] - 0.71414 * (rawCr[loopIndex]);
                    final double b = rawY[loopIndex] + baseOffsetValue + 1.772 * (rawCb[loopIndex]);
                    rawData[workingValue++] = (r < 0.0) ? (byte) 0 : (r > safeMaxValue) ? (byte) 255 : (byte) ((int) r >> (bitShiftAmount));

                    rawData[workingValue++] = (g < 0.0) ? (byte) 0 : (g > safeMaxValue) ? (byte) 255 : (byte) ((int) g >> (bitShiftAmount));

                    rawData[workingValue++] = (b < 0.0) ? (byte) 0 : (b > safeMaxValue) ? (byte) 255 : (byte) ((int) b >> (bitShiftAmount));
                }

            }
            else
            {
                // Per-component packing identical to packComponentsUnsigned apart from a strict
                // lower bound test.
                for (int channelIndex = 0; channelIndex < numberOfComponents; channelIndex++)
                {
                    final float[] samples = imageData[channelIndex].samples;
                    final int bitShiftAmount = (commandList.grid.subsampling[channelIndex][0] + 1) - 8;
                    final double baseOffsetValue = (128 << bitShiftAmount) + 0.5F;
                    final int shiftedMaxValue = (int) (127.5F * (1 << bitShiftAmount));
                    final int safeMinValue = -shiftedMaxValue;

                    int workingValue2 = channelIndex;

                    for (final float currentSample : samples)
                    {
                        rawData[workingValue2] = (byte) (currentSample < safeMinValue ? 0 : currentSample >= shiftedMaxValue ? 255 : (int) (currentSample + baseOffsetValue) >> bitShiftAmount);
                        workingValue2 += numberOfComponents;
                    }
                }
            }
        }
    }

    /**
     * Returns the samples of the component that feeds output channel index. With no channel
     * definitions, or none for this index, the index is used directly; otherwise the stored
     * association, counted from 1, becomes a 0-based component index, so a definition of channel 0
     * with association 3 makes index 0 return component 2's samples.
     */
    private final static float[] selectFloatComponent(final org.jpedal.o.d.TileSamples[] imageComponents, final int index, final ObjectReader commandList)
    {
        if (commandList.tileMap.isEmpty())
        {
            return imageComponents[index].samples;
        }
        else
        {
            if (commandList.tileMap.containsKey(index))
            {
                return imageComponents[((Integer) commandList.tileMap.get(index)).intValue() - 1].samples;
            }
            else
            {
                return imageComponents[index].samples;
            }
        }
    }

    /**
     * Byte counterpart of selectFloatComponent, choosing among one pixel's computed values with
     * the same 1-based association lookup.
     */
    private final static byte selectByteComponent(final byte[] rawData, final int index, final ObjectReader commandList)
    {
        if (commandList.tileMap.isEmpty())
        {
            return rawData[index];
        }
        else
        {
            if (commandList.tileMap.containsKey(index))
            {
                return rawData[((Integer) commandList.tileMap.get(index)).intValue() - 1];
            }
            else
            {
                return rawData[index];
            }
        }
    }

    //Decode codestream tile component
    private static final org.jpedal.o.d.TileSamples decodeTileComponent(final ObjectReader commandList, final Tile currentTileObj, final int compID)
    {
        // Decodes one component of one tile into centred float samples: every resolution level
        // from 0 to maxLevel has all its subbands dequantised into a level-sized array,
        // composeSubbands combines the levels, and the result is upsampled when the component's
        // separation factors exceed 1. The returned TileSamples carries the component origin as x
        // and y for stitching.
        final ImageGrid decodeParams = commandList.grid;
        final TileComponent component = (TileComponent) currentTileObj.components.get(compID); // Get component
        // A component-specific quantization record, when present, wins over the tile's default.
        ImageComponent sqcd = currentTileObj.componentQuantization[compID] != null ? currentTileObj.componentQuantization[compID] : currentTileObj.quantization; // Quantization style
        final BoundsData codingStyle = currentTileObj.header;
        int decompositionLevels = codingStyle.maxLevel; // Decomposition levels
        int guardBits; // Guard bits
        int componentBitsOfPrecision; // Bits of precision
        boolean reversible; // Transformation
        final List<org.jpedal.o.d.TileSamples> tileData = new ArrayList<>(); // Tile data
        int bandIndexOffset = 0; // Subband index

        guardBits = sqcd.guardBits;

        // Precision R for the step size is the stored depth byte plus one, as in the byte packers.
        componentBitsOfPrecision = (decodeParams.subsampling[compID][0] + 1);

        reversible = (codingStyle.wavelet == 1);

        // Resolution entries were added by buildTileComponent from level 0 upward, so list
        // position and level agree.
        for (int currentResolutionLevel = 0; currentResolutionLevel <= decompositionLevels; currentResolutionLevel++)
        { // For every resolution
            final TileGrid resData = (TileGrid) component.entries.get(currentResolutionLevel);
            final int arraySizeX = resData.width();
            final int arraySizeY = resData.height();
            // One array per level; dequantiseSubband places that level's subbands into it, the LL
            // band alone at level 0.
            final float[] tileValues = new float[arraySizeX * arraySizeY];

            int exponentOfSBt;
            int mantissaOfSBt;

            for (final TileBand currSub : (List<TileBand>) resData.bands)
            { // For every subband

                // Scalar-derived quantization stores a single exponent and mantissa, and the level
                // adjusts the exponent by 1 minus the level: exponents[0] of 10 gives 10 at levels
                // 0 and 1, 9 at level 2 and 8 at level 3. Otherwise values are consumed one per
                // subband in the order buildTileComponent added the bands.
                if (!sqcd.perSubband)
                {
                    exponentOfSBt = sqcd.exponents[0] + (currentResolutionLevel > 0 ? 1 - currentResolutionLevel : 0);
                    mantissaOfSBt = sqcd.mantissas[0];
                }
                else
                {
                    exponentOfSBt = sqcd.exponents[bandIndexOffset];
                    mantissaOfSBt = sqcd.mantissas[bandIndexOffset];
                    bandIndexOffset++;
                }

                // Gain is 0 for type 0, 1 for types 1 and 2, and 2 for type 3. The reversible
                // wavelet uses step 1; otherwise the step is 2^(R + gain - exponent) times (1 +
                // mantissa / 2048), so R 8, gain 1, exponent 9 and mantissa 1024 give 1 * 1.5 =
                // 1.5.
                final int c = currSub.type == 1 || currSub.type == 2 ? 1 : currSub.type == 3 ? 2 : 0; // Calculate subband number
                final float gainLog2 = c; // Gain log 2 for subband
                // Calculate stepsize
                final float stepsize = (float) (codingStyle.wavelet == 1 ? 1.0
                        : (Math.pow(2.0, componentBitsOfPrecision + gainLog2 - exponentOfSBt)) * (1.0F + (mantissaOfSBt / 2048.0F)));

                // bitCounts holds the region-of-interest shift read for this component, 0 when
                // none was read.
                final int roishift = commandList.bitCounts[compID]; // Retrieve ROI shift

                // The seventh argument, guard bits plus exponent minus one, is the threshold
                // against which dequantiseSubband compares each coefficient's passCounts value;
                // the last flag is bit 0x20 of the code block style.
                dequantiseSubband(commandList, roishift, tileValues, arraySizeX, currSub, stepsize, guardBits + exponentOfSBt - 1, reversible,
                        (codingStyle.blockStyle & 0x20) != 0);
            }
            final org.jpedal.o.d.TileSamples tileComponent = new org.jpedal.o.d.TileSamples();
            tileComponent.width = arraySizeX;
            tileComponent.height = arraySizeY;
            tileComponent.samples = tileValues;
            tileData.add(tileComponent);
        }

        // composeSubbands receives the per-level arrays from coarsest to finest with the component
        // origin and the wavelet choice.
        final org.jpedal.o.d.TileSamples tileResult = AbstractImageWriter.composeSubbands(tileData, component.x0, component.y0, reversible);

        tileResult.x = component.x0;
        tileResult.y = component.y0;

        final int outputContinuityVerticalConstant = tileResult.width;
        final int outputContinuityHorizontalConstant = tileResult.height;

        // subsampling[1] and [2] are the horizontal and vertical separations from the size marker;
        // a factor above 1 stretches the component to factor times its size, so 50 by 40 with
        // separations 2 and 2 becomes 100 by 80.
        final int resampledContinuityVerticalConstant = outputContinuityVerticalConstant * decodeParams.subsampling[compID][1];
        final int resampledContinuityHorizontalConstant = outputContinuityHorizontalConstant * decodeParams.subsampling[compID][2];

        if ((outputContinuityVerticalConstant != resampledContinuityVerticalConstant) || (outputContinuityHorizontalConstant != resampledContinuityHorizontalConstant))
        { // Check if scaling required for the subband
            tileResult.samples = resampleBilinear(tileResult.samples, outputContinuityVerticalConstant, outputContinuityHorizontalConstant, resampledContinuityVerticalConstant, resampledContinuityHorizontalConstant); // Perform a bilinear scale of the subband
            tileResult.width = resampledContinuityVerticalConstant; // Update values of tile component
            tileResult.height = resampledContinuityHorizontalConstant;
        }
        return tileResult;
    }

    //Resample bilinear: channel, width M, height E, new width, new height
    private static final float[] resampleBilinear(float[] channel, final int M, int E, final int newHIndex, final int newWIndex)
    {
        // Stretches an array M wide and E high to newHIndex wide and newWIndex high by bilinear
        // interpolation from the four nearest source samples. A single-row input is first doubled
        // into two identical rows so a row below always exists.
        int E2 = E;
        if (E2 == 1)
        { // If single row in channel
            final float[] channel1 = channel;
            channel = new float[2 * M]; // Create a new channel
            System.arraycopy(channel1, 0, channel, 0, M); // Copy original values into channel
            System.arraycopy(channel1, 0, channel, M, M); // Copy original values into the rest of the channel
            E2 = 2; // Set original E to 2
        }
        final float[] out = new float[newHIndex * newWIndex];

        // The ratios map each output position back into the source: with M 4 and a new width of 8,
        // ratioX is 3/8, so output column 3 reads at 1.125, column 1 weighted 0.875 and column 2
        // weighted 0.125.
        final float ratioX = (float) (M - 1) / (float) newHIndex; // Scale factor X
        final float ratioY = (float) (E2 - 1) / (float) newWIndex; // Scale factor Y
        int workingValue = 0;

        for (int i = 0; i < newWIndex; i++)
        {
            for (int j = 0; j < newHIndex; j++)
            {
                final int currX = (int) (ratioX * j);
                final int currY = (int) (ratioY * i);
                final float xDiff = (ratioX * j) - currX;
                final float yDiff = (ratioY * i) - currY;
                // point indexes the top-left neighbour row-major with stride M; b, c and d are its
                // right, lower and lower-right neighbours.
                final int point = currY * M + currX;

                final float a = channel[point];
                final float b = channel[point + 1];
                final float c = channel[point + M];
                final float d = channel[point + M + 1];

                final float value = a * (1 - (xDiff)) * (1 - (yDiff)) // Bi-linear interpolation of component
                + b * (xDiff) * (1 - (yDiff)) + c * (yDiff) * (1 - (xDiff)) + d * (xDiff * yDiff);

                out[workingValue++] = value;
            }
        }
        return out;
    }

    /**
     * Entropy-decodes every code block of one subband and writes the dequantised coefficients into
     * the level array subband, whose row width is M. Type 0 coefficients go to their plain subband
     * position; types 1 to 3 are placed on the interleaved grid of the level array, odd rows for
     * type 1, odd columns for type 2 and both for type 3.
     */
    private static final void dequantiseSubband(
            final ObjectReader commandList,
            final int ROIShift,
            final float[] subband,
            final int M,
            final TileBand currSub,
            final float stepsize,
            final int t,
            final boolean reversible,
            final boolean segmentationSymbols)
    {
        // J bounds the writes made on the non-reversible path below.
        final int J = subband.length; // Length of subband
        final int subWidth = currSub.maxX - currSub.minX;
        final List<CodeBlock> j2kCodeBlocks = currSub.blocks;

        int xAddition = 0;
        int yAddition = 0;

        // yAddition M moves one row down in the level array and xAddition 1 one column right,
        // selecting the row and column parity of the band.
        switch (currSub.type)
        {
            case 1:
                yAddition = M; // Block in LH
                break;
            case 2:
                xAddition = 1; // Block in HL
                break;
            case 3:
                xAddition = 1; // Block in HH
                yAddition = M;
                break;
            default:
                break;
        }

        // The dictionary arrays on the reader are scratch that BitPlaneDecoder can reach through
        // commandList; they only grow, sized to the largest code block area seen so far, and are
        // replaced with fresh arrays when too small.
        int maxArea = commandList.dictPrefix.length;

        for (final CodeBlock j2kCodeBlock : j2kCodeBlocks)
        { // For every code block in the subband
            final int areaTemp = (j2kCodeBlock.tbx1 - j2kCodeBlock.tbx0) * (j2kCodeBlock.tby1 - j2kCodeBlock.tby0);
            maxArea = Math.max(areaTemp, maxArea);
        }

        if (maxArea > commandList.dictPrefix.length)
        {
            commandList.dictPrefix = new int[maxArea];
            commandList.dictSuffix = new byte[maxArea];
            commandList.dictChain = new byte[maxArea];
            commandList.dictFirst = new byte[maxArea];
            commandList.dictLength = new byte[maxArea];
        }

        for (final CodeBlock j2kCodeBlock : j2kCodeBlocks)
        { // For every code block in the subband
            final int codeBlockWidth = j2kCodeBlock.tbx1 - j2kCodeBlock.tbx0; // Code block width
            final int codeBlockHeight = j2kCodeBlock.tby1 - j2kCodeBlock.tby0; // Code block height

            // Empty blocks and blocks with no contributed segments leave their coefficients at the
            // level array's initial zero.
            if (codeBlockWidth == 0 || codeBlockHeight == 0 || j2kCodeBlock.segments.isEmpty())
            {
                continue; // Skip if code block is empty
            }

            final BitPlaneDecoder currBlock = // Entropy decoder
                    new BitPlaneDecoder(codeBlockWidth, codeBlockHeight, currSub, j2kCodeBlock.zeroBitPlanes, commandList);

            final List<org.jpedal.decode.CodeBlockBytes> segments = j2kCodeBlock.segments; // Segments

            // Segments from all contributing packets are joined into one buffer so
            // ArithmeticDecoder reads one contiguous stream; pass counts are read as unsigned
            // bytes and summed.
            int rchunk = 0;
            int numTot = 0;
            for (final org.jpedal.decode.CodeBlockBytes segment : segments)
            { // Retrieve total length of code block and number of passes
                rchunk += segment.end - segment.start;
                numTot += segment.passCount & 0xFF;
            }
            int offset = 0;
            final byte[] rawData = new byte[rchunk]; // Create a byte array
            for (final org.jpedal.decode.CodeBlockBytes segment : segments)
            { // Combine all segments into one input
                final int rchunkTemp = segment.end - segment.start; // Get current length
                System.arraycopy(segment.data, segment.start, rawData, offset, rchunkTemp); // Combine with code block
                offset += rchunkTemp; // Update offset
            }

            if (rchunk != 0)
            {
                currBlock.setDecoder(new ArithmeticDecoder(rawData, 0, rchunk)); // Setup entropy decoder
                // Passes cycle cleanup, significance, refinement, so 4 passes run cleanup,
                // significance, refinement and cleanup; with the style bit set, the
                // segmentation-symbol check follows each cleanup pass.
                int currentPass = 2; // Decoding starts with a cleanup pass
                for (int pos = 0; pos < numTot; pos++)
                { // Accumulate different passes
                    switch (currentPass)
                    {
                        case 0:
                            currBlock.significancePass(); // Conduct significance pass
                            break;
                        case 1:
                            currBlock.refinementPass(); // Conduct refinement pass
                            break;
                        case 2:
                            currBlock.cleanupPass(); // Conduct cleanup pass
                            if (segmentationSymbols)
                            { // If segmentation symbols
                                currBlock.checkSegmentationSymbol(); // Conduct segmentation symbols check
                            }
                            break;
                        default:
                            break;
                    }
                    currentPass = (currentPass + 1) % 3; // Increment pass
                }

                // position is the running index of the current coefficient within the subband,
                // using the subband's own width, starting at the block's offset from the subband
                // origin.
                int position = j2kCodeBlock.tbx0 - currSub.minX + (j2kCodeBlock.tby0 - currSub.minY) * subWidth; // Start of block

                // In the loop below a nonzero magnitudes entry negates a coefficient, codedFlags
                // supplies its integer magnitude, and passCounts is compared with t to decide the
                // scaling.
                final byte[] tempMantissas = currBlock.magnitudes; // Sign flags
                final int[] tempWeights = currBlock.codedFlags; // Coefficient magnitudes
                final byte[] tempExponents = currBlock.passCounts; // Decoded bit planes
                // Non-reversible reconstruction adds half a step to nonzero magnitudes, so
                // magnitude 3 with step 1.5 becomes 5.25; the reversible path keeps integer
                // magnitudes.
                final float offsetValue = reversible ? 0 : 0.5f; // Set offset value

                int qw = 0;

                final boolean yccFlag = currSub.type != 0;
                final boolean roiActive = ROIShift != 0;

                int shift;
                int v;
                float value;

                int param;
                for (int i = 0; i < codeBlockHeight; i++)
                { // Reconstruction of the subband
                    // For interleaved bands, counter plus twice position puts coefficient (row,
                    // col) at (2*row + row parity) * M + 2*col + column parity. Example: M 8,
                    // subWidth 4, type 3, row 1, col 2: counter is 2*1*4 + 1 + 8 = 17, position is
                    // 6, and 17 + 12 = 29, row 3 and column 5 of the level array.
                    final int counter = 2 * (position / subWidth) * (M - subWidth) + xAddition + yAddition;
                    for (int j = 0; j < codeBlockWidth; j++)
                    {
                        // Zero magnitudes are skipped and keep the array's zero.
                        if ((param = tempWeights[qw]) != 0)
                        {
                            value = (param + offsetValue) * stepsize;
                            if (tempMantissas[qw] != 0)
                            { // If negative
                                value = -value;
                            }
                            shift = tempExponents[qw] & 0x000000FF;
                            v = yccFlag ? counter + (position << 1) : position;

                            // Reversible coefficients whose passCounts value has reached t are
                            // stored unscaled.
                            if (reversible && shift >= t)
                            { // If reversible and bit planes reach the magnitude bits
                                subband[v] = value;
                            }
                            else if (v < J)
                            {
                                // With a shift active and the count at or past t: a magnitude with
                                // no bits above its top t planes only lowers the count by
                                // ROIShift; otherwise the magnitude is shifted down by ROIShift
                                // and the value recomputed without the half-step offset.
                                if (roiActive && shift >= t)
                                { // If ROI shift active and bit planes reach the magnitude bits

                                    if ((param >> shift - t) == 0)
                                    {
                                        shift -= ROIShift;
                                    }
                                    else
                                    {
                                        param = (param >> ROIShift);
                                        shift = Math.max(0, shift - ROIShift);
                                        value = param * stepsize;
                                        if (tempMantissas[qw] != 0)
                                        {
                                            value = -value;
                                        }
                                    }
                                }
                                // Coefficients with fewer planes than t are scaled by 2^(t -
                                // shift): with t 10 and 8 planes the value is multiplied by 4.
                                subband[v] = value * (1 << t - shift);
                            }
                        }
                        position++;
                        qw++;
                    }
                    // Skips the rest of the subband row outside this block so position lands on
                    // the block's next row.
                    position += (subWidth - codeBlockWidth);
                }
            }
        }
    }

    /**
     * Creates an empty byte-backed image whose colour model follows the component count: 1 gray, 2
     * gray with alpha, 3 sRGB, 4 sRGB with alpha, all non-premultiplied with one byte per sample
     * interleaved. Any other count returns null, which callers treat as unsupported.
     */
    private static BufferedImage paethPredictor(final int componentCount, final int w, final int h)
    {
        BufferedImage result = null;

        switch (componentCount)
        {
            case 1:
                final ICC_ColorSpace colorSpace = new ICC_ColorSpace(ICC_Profile.getInstance(ICC_ColorSpace.CS_GRAY));
                final ComponentColorModel colourModel = new ComponentColorModel(colorSpace, false, false, Transparency.OPAQUE, DataBuffer.TYPE_BYTE);
                final WritableRaster raster = colourModel.createCompatibleWritableRaster(w, h);
                // Gray color model with no alpha channel
                result = new BufferedImage(colourModel, raster, false, null);
                break;

            case 2:
                final ICC_ColorSpace colorSpace2 = new ICC_ColorSpace(ICC_Profile.getInstance(ICC_ColorSpace.CS_GRAY));
                final ComponentColorModel colourModel2 = new ComponentColorModel(colorSpace2, true, false, Transparency.OPAQUE, DataBuffer.TYPE_BYTE);
                final WritableRaster raster2 = colourModel2.createCompatibleWritableRaster(w, h);
                // Gray color model with alpha channel
                result = new BufferedImage(colourModel2, raster2, false, null);
                break;

            case 3:
                final ICC_ColorSpace colorSpace3 = new ICC_ColorSpace(ICC_Profile.getInstance(ICC_ColorSpace.CS_sRGB));
                final ComponentColorModel colourModel3 = new ComponentColorModel(colorSpace3, false, false, Transparency.OPAQUE, DataBuffer.TYPE_BYTE);
                final WritableRaster raster3 = colourModel3.createCompatibleWritableRaster(w, h);
                // RGB color model with no alpha channel
                result = new BufferedImage(colourModel3, raster3, false, null);
                break;

            case 4:
                final ICC_ColorSpace colorSpace4 = new ICC_ColorSpace(ICC_Profile.getInstance(ICC_ColorSpace.CS_sRGB));
                final ComponentColorModel colourModel4 = new ComponentColorModel(colorSpace4, true, false, Transparency.OPAQUE, DataBuffer.TYPE_BYTE);
                final WritableRaster raster4 = colourModel4.createCompatibleWritableRaster(w, h);
                // RGB color model with alpha channel
                result = new BufferedImage(colourModel4, raster4, false, null);
                break;

            default:
                break;
        }
        return result;
    }

    /** Writes irreversibly transformed YCC samples as RGB (and optional alpha) bytes. */
    private static void convertIrreversibleToBytes(
            final byte[] rawData,
            final float alphaMinValue,
            final float safeMaxValue,
            final float baseOffsetValue,
            final float alphaMaxValue,
            final int bitShiftAmount,
            final float[] rawY,
            final float[] rawCb,
            final float[] rawCr,
            final float[] rawAlpha)
    {
        // Same real-valued inverse and clamping as applyInverseColourTransform, except the fourth
        // byte is written only when rawAlpha is non-null, giving three or four bytes per pixel;
        // rawData must be sized to match.
        int workingValue = 0;
        for (int loopIndex = 0; loopIndex < rawY.length; loopIndex++)
        {
            final double samplePosition = rawY[loopIndex] + baseOffsetValue;
            final double cb = rawCb[loopIndex];
            final double cr = rawCr[loopIndex];
            final double r = samplePosition + cr * 1.402;
            final double g = samplePosition - cb * 0.34413 - cr * 0.71414;
            final double b = samplePosition + cb * 1.772;
            rawData[workingValue++] = (byte) (r <= 0.0 ? 0 : r >= safeMaxValue ? 255 : (int) r >> bitShiftAmount);
            rawData[workingValue++] = (byte) (g <= 0.0 ? 0 : g >= safeMaxValue ? 255 : (int) g >> bitShiftAmount);
            rawData[workingValue++] = (byte) (b <= 0.0 ? 0 : b >= safeMaxValue ? 255 : (int) b >> bitShiftAmount);
            if (rawAlpha != null)
            {
                final double alphaValue = rawAlpha[loopIndex];
                rawData[workingValue++] = (byte) (alphaValue <= alphaMinValue ? 0 : alphaValue >= alphaMaxValue ? 255 : (int) (alphaValue + baseOffsetValue) >> bitShiftAmount);
            }
        }
    }

    //Decode file
    @Override
    public final BufferedImage decode(final File file) throws Exception
    {
        // The whole file is read into memory, and its long length is cast to int, so lengths
        // beyond Integer.MAX_VALUE do not fit.
        final byte[] raw = new byte[(int) file.length()];
        try (DataInputStream dis = new DataInputStream(new FileInputStream(file)))
        {
            dis.readFully(raw);
        }
        // Files follow exactly the palette and colour-space routing of decode(byte[]).
        return decode(raw);
    }

    /** Decodes a codestream into interleaved component bytes and keeps the parsed codestream. */
    public final byte[] decodeRaw(final byte[] data) throws Exception
    {
        // Unlike decode, this keeps the parsed reader in decodedImage and returns whole-image
        // interleaved component bytes, one byte per component per pixel, with no palette expansion
        // and no colour model.
        this.decodedImage = parseCodestream(data);
        final int numberOfComponents = this.decodedImage.grid.numComponents;
        final List<org.jpedal.o.d.TileSamples> resultImages = new ArrayList<>();

        for (int currentTile = 0; currentTile < this.decodedImage.objectCache.size(); currentTile++)
        { // For every tile
            final Tile currentTileObj = (Tile) this.decodedImage.objectCache.get(currentTile);
            final org.jpedal.o.d.TileSamples[] imageData = new org.jpedal.o.d.TileSamples[numberOfComponents];

            for (int channelIndex = 0; channelIndex < numberOfComponents; channelIndex++)
            { // For every component
                imageData[channelIndex] = decodeTileComponent(this.decodedImage, currentTileObj, channelIndex);
                ((TileComponent) currentTileObj.components.get(channelIndex)).entries.clear();
            }

            final org.jpedal.o.d.TileSamples resultTile = imageData[0];
            final byte[] rawData = new byte[resultTile.width * resultTile.height * numberOfComponents];
            resultTile.bytes = rawData;

            // transform 1 turns Y, Cb and Cr into RGB bytes; a fourth component is included only
            // when the tile has exactly four components.
            if (currentTileObj.header.transform == 1)
            {
                final float[] rawY = imageData[0].samples;
                final float[] rawCb = imageData[1].samples;
                final float[] rawCr = imageData[2].samples;
                float[] rawAlpha = null;
                if (currentTileObj.components.size() == 4)
                {
                    rawAlpha = imageData[3].samples;
                }

                // Constants from component 0's precision, as in packComponentsUnsigned: at 8 bits
                // the offset is 128.5, the ceiling 255 and the alpha bounds plus or minus 127.5.
                final int bitShiftAmount = this.decodedImage.grid.subsampling[0][0] + 1 - 8;
                final float baseOffsetValue = (128 << bitShiftAmount) + 0.5F;
                final float safeMaxValue = 255 * (1 << bitShiftAmount);
                final float alphaMaxValue = safeMaxValue * 0.5F;
                final float alphaMinValue = -alphaMaxValue;

                // wavelet 0 selects the real-valued inverse, any other value the integer one.
                if (currentTileObj.header.wavelet == 0)
                {
                    convertIrreversibleToBytes(rawData, alphaMinValue, safeMaxValue, baseOffsetValue, alphaMaxValue, bitShiftAmount, rawY, rawCb, rawCr, rawAlpha);
                }
                else
                {
                    convertReversibleToBytes(rawData, alphaMaxValue, baseOffsetValue, alphaMinValue, safeMaxValue, bitShiftAmount, rawY, rawCb, rawCr, rawAlpha);
                }
            }
            else
            {
                // Without a transform each component is packed on its own by precision, as
                // packComponentsToBytes describes.
                packComponentsToBytes(this.decodedImage, imageData, rawData, numberOfComponents);
            }
            resultImages.add(resultTile);
        }

        this.decodedImage.objectCache.clear();
        // One tile's buffer is returned directly; several tiles are stitched by origin into x1 by
        // y1.
        return mergeComponentBytes(resultImages, this.decodedImage.grid);
    }

    /** Writes reversibly transformed YCC samples as RGB (and optional alpha) bytes. */
    private static void convertReversibleToBytes(
            final byte[] rawData,
            final float alphaMaxValue,
            final float baseOffsetValue,
            final float alphaMinValue,
            final float safeMaxValue,
            final int bitShiftAmount,
            final float[] rawY,
            final float[] rawCb,
            final float[] rawCr,
            final float[] rawAlpha)
    {
        // Integer inverse with the same clamping and optional fourth byte as
        // convertIrreversibleToBytes; its parameters come in a different order from that method's,
        // with alphaMaxValue ahead of baseOffsetValue.
        int workingValue = 0;
        for (int loopIndex = 0; loopIndex < rawY.length; loopIndex++)
        {
            final double samplePosition = rawY[loopIndex] + baseOffsetValue;
            final double cb = rawCb[loopIndex];
            final double cr = rawCr[loopIndex];
            // The cast before the shift floors the quarter-sum: Cb 3 and Cr -9 give -6 >> 2 = -2.
            final double g = samplePosition - ((int) (cr + cb) >> 2);
            final double r = g + cr;
            final double b = g + cb;
            rawData[workingValue++] = (byte) (r <= 0.0 ? 0 : r >= safeMaxValue ? 255 : (int) r >> bitShiftAmount);
            rawData[workingValue++] = (byte) (g <= 0.0 ? 0 : g >= safeMaxValue ? 255 : (int) g >> bitShiftAmount);
            rawData[workingValue++] = (byte) (b <= 0.0 ? 0 : b >= safeMaxValue ? 255 : (int) b >> bitShiftAmount);
            if (rawAlpha != null)
            {
                final double alphaValue = rawAlpha[loopIndex];
                rawData[workingValue++] = (byte) (alphaValue <= alphaMinValue ? 0 : alphaValue >= alphaMaxValue ? 255 : (int) (alphaValue + baseOffsetValue) >> bitShiftAmount);
            }
        }
    }

    /**
     * Level-shifts each component into one byte and interleaves it at offset channelIndex with
     * stride numberOfComponents, using the same two precision cases as the palette path in decode.
     */
    private static final void packComponentsToBytes(
            final ObjectReader commandList,
            final org.jpedal.o.d.TileSamples[] imageComponents,
            final byte[] rawData,
            final int numberOfComponents)
    {
        for (int channelIndex = 0; channelIndex < numberOfComponents; channelIndex++)
        {
            final float[] samples = imageComponents[channelIndex].samples;
            // isSigned holds exactly when the precision derived from the depth byte is 8; such
            // samples are moved up by 128.5 and clamped, so -3.2 becomes 125.
            final boolean isSigned = (commandList.grid.subsampling[channelIndex][0] + 1) - 8 == 0;

            if (isSigned)
            {
                int workingValue = channelIndex;

                for (final float currentSample : samples)
                {
                    rawData[workingValue] = (currentSample <= -127.5F) ? (byte) 0 : (currentSample >= 127.5F) ? (byte) 255 : (byte) (currentSample + 128.5F);
                    workingValue += numberOfComponents;
                }
            }
            else if ((commandList.grid.subsampling[channelIndex][0] + 1) - 8 < 0)
            {
                int workingValue = channelIndex;

                // Below 8 bits the offset is half the range: precision 4 gives offset 8 and
                // maximum 15, so 3.9 becomes 11.
                final float baseOffsetValue = (1 << commandList.grid.subsampling[channelIndex][0]);
                final int safeMaxValue = (1 << (commandList.grid.subsampling[channelIndex][0] + 1)) - 1;

                for (final float currentSample : samples)
                {
                    rawData[workingValue] = (byte) Math.max(0, Math.min(currentSample + baseOffsetValue, safeMaxValue));
                    workingValue += numberOfComponents;
                }
            }
        }
    }

    /** Parses codestream from input stream. */
    private static final ObjectReader parseCodestream(final byte[] data) throws Exception
    {
        // Boxes and markers are read through one big-endian cursor over the whole input, so each
        // helper must leave the position at the end of what it consumed.
        final ObjectReader commandList = new ObjectReader();
        final BigEndianReader streamReader = new BigEndianReader(data);

        // The first two bytes, read big-endian, pick the format: 0xFF4F means a bare codestream,
        // parsed from position 0 to the end of the input so its first marker is handled by
        // readCodestreamMarkers; anything else is read as a JP2 box file, whose codestream boxes
        // are noted during box reading and parsed afterwards by readTileParts.
        final int z = ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
        if (0xFF4F == z)
        {
            // Jpeg 2000 codestream markers in header
            readCodestreamMarkers(commandList, streamReader, data.length);
        }
        else
        {
            // JP2 file structured in boxes
            readBoxes(commandList, streamReader);

            // process data
            readTileParts(commandList, streamReader);
        }

        // Three components declared as colour space 16 are switched to colour space 17
        if (commandList.componentCount == 0x03 && commandList.colourSpaceId == 16)
        {
            commandList.colourSpaceId = 17;
        }
        return commandList;
    }

    /** Reads and validates the JP2 signature box and the file type box. */
    private static final void readJp2Signature(final BigEndianReader streamReader) throws Exception
    {
        // Reads the first box's length and type and rejects the input when the check below fails;
        // the following int is the signature content and is not compared.
        final int length = streamReader.readInt();
        final int id = streamReader.readInt();
        if (length != 12 && id != 1783636000)
        {
            throw new RuntimeException("Jpeg2000 Error: Not a valid jp2 file ");
        }
        // Signature content
        streamReader.readInt();

        // File type box
        final long fileTypeBox = streamReader.readInt();
        // The second box's type must equal the file-type value, otherwise parsing stops with an
        // exception.
        final int value = streamReader.readInt();
        if (value != 0x66747970)
        {
            throw new Exception("Jpeg2000 Error: Not a valid filetype declared in file ");
        }

        boolean jp2Brand = false;
        final long brandLength;
        // Length 1 means an 8-byte extended length follows, so 16 header bytes are subtracted,
        // otherwise 8; a box length of 20 leaves 12 bytes, checked as three ints.
        if (fileTypeBox == 1)
        {
            brandLength = streamReader.readLong() - 16;
        }
        else
        {
            brandLength = fileTypeBox - 8;
        }
        final long brChunk = brandLength / 4;
        for (int cLoop = 0; cLoop < brChunk; cLoop++)
        {
            final int brComp = streamReader.readInt();
            // Any one of the three accepted brand values anywhere in the box is enough; every int
            // read is checked the same way.
            if (brComp == 0x6A703220 || brComp == 0x6A707820 || brComp == 0x6A707862)
            {
                jp2Brand = true;
            }
        }
        if (!jp2Brand)
        {
            throw new Exception("Jpeg2000 Error: Not a valid JP2 Branded File");
        }
    }

    /** Parses the box-wrapped JP2 stream to locate the header and codestream boxes. */
    private static final void readBoxes(final ObjectReader commandList, final BigEndianReader streamReader) throws Exception
    {
        // The signature and file-type boxes must come first, so they are consumed before the box
        // walk.
        readJp2Signature(streamReader);

        boolean readingBoxes = true;
        // Stops when fewer than 8 bytes remain, the size of a box header, or after a box whose
        // length is 0.
        while ((streamReader.getLength() - streamReader.getPosition()) >= 8 && readingBoxes)
        {
            long valueOfBox;
            final int posValue = streamReader.getPosition();
            valueOfBox = streamReader.readInt();
            int value = streamReader.readInt();

            // A length of 1 means a 64-bit length follows the type; posValue still marks the box
            // start, so the skips below land just past the whole box.
            if (valueOfBox == 1)
            {
                valueOfBox = streamReader.readLong();
            }
            else if (valueOfBox == 0)
            {
                readingBoxes = false;
            }

            switch (value)
            {

                case 0x6a703268:
                    // Header box
                    readJp2HeaderBox(commandList, streamReader, posValue, valueOfBox);
                    break;

                // Codestream box starts are queued in entries and their markers parsed only after
                // the box walk ends.
                case 0x6a703263:
                    // Codestream box, read after all boxes
                    commandList.entries.add(posValue);
                    streamReader.setPosition((int) (posValue + valueOfBox));
                    break;

                default:
                    streamReader.setPosition((int) (posValue + valueOfBox));
                    break;
            }
        }
    }

    /** Parses every sub-box inside a JP2 header box. */
    private static final void readJp2HeaderBox(
            final ObjectReader commandList,
            final BigEndianReader streamReader,
            final int posValue,
            final long valueOfBox)
    {
        // Image header box
        final long imageHeaderLength = streamReader.readInt();
        // The first sub-box is read as the image header without checking its type; of its fields
        // only the component count is kept, and it must be read before the bits-per-component box,
        // which sizes its array from that count.
        streamReader.readInt();
        if (imageHeaderLength == 1)
        {
            streamReader.readLong();
        }

        streamReader.readInt(); // height
        streamReader.readInt(); // width
        commandList.componentCount = streamReader.readShort(); // number of components
        streamReader.readByte(); // bits per component
        streamReader.readByte(); // compression type
        streamReader.readByte(); // colour space unknown
        streamReader.readByte(); // intellectual property

        // hPos is the end of the enclosing header box; sub-boxes are read until it is reached.
        final long hPos = posValue + valueOfBox;

        while (streamReader.getPosition() < hPos)
        {
            // loop through
            final int chBoxStart = streamReader.getPosition();
            long boxLength2 = streamReader.readInt();
            final int boxTypeValue = streamReader.readInt();
            if (boxLength2 == 1)
            {
                boxLength2 = streamReader.readLong();
            }
            // Every sub-box except bits-per-component is repositioned to its start plus its
            // declared length afterwards, so a reader may stop early without throwing the walk out
            // of step; bits-per-component reads exactly componentCount bytes and the cursor is
            // left there.
            boolean doNotSkip = false;

            switch (boxTypeValue)
            {
                case 0x62706363:
                    // Bits per component box
                    readBitsPerComponent(commandList, streamReader);
                    doNotSkip = true; // We've already read to the end of the box
                    break;

                case 0x63646566:
                    // Channel definition box
                    readChannelDefinitions(commandList, streamReader);
                    break;

                case 0x636d6170:
                    // Component mapping box
                    readColourMap(streamReader, boxLength2, chBoxStart);
                    break;

                case 0x636f6c72:
                    // Colour specification box
                    readColourSpec(commandList, streamReader);
                    break;

                case 0x70636c72:
                    // Palette box
                    readPalette(commandList, streamReader);
                    break;

                default:
                    break;

            }

            // any boxes which are not fully read jump to end of box
            if (!doNotSkip)
            {
                streamReader.setPosition((int) (chBoxStart + boxLength2));
            }
        }
        // Final jump to the header box end, wherever the last sub-box stopped.
        streamReader.setPosition((int) hPos);
    }

    /** Reads the palette (pclr) box: bit depths and entries of every column. */
    private static final void readPalette(final ObjectReader commandList, final BigEndianReader streamReader)
    {
        // Layout: a 16-bit entry count, a one-byte column count, one depth byte per column, then
        // one byte per column for each entry. Values are stored one byte each whatever the depths
        // say, and the palette replaces any earlier one on the reader.
        final ImageData colourMap = new ImageData();
        colourMap.entries = streamReader.readShort();
        colourMap.columns = streamReader.readByte();
        colourMap.depths = new int[colourMap.columns];
        for (int i = 0; i < colourMap.columns; i++)
        {
            colourMap.depths[i] = streamReader.readByte();
        }
        colourMap.values = new int[colourMap.entries][colourMap.columns];
        for (int i = 0; i < colourMap.entries; i++)
        {
            for (int j = 0; j < colourMap.columns; j++)
            {
                colourMap.values[i][j] = streamReader.readByte();
            }
        }
        commandList.mask = colourMap;
    }

    /** Reads the channel definition (cdef) box; colour channels are mapped to their association. */
    private static final void readChannelDefinitions(final ObjectReader commandList, final BigEndianReader streamReader)
    {
        // Each definition is three 16-bit fields; only type 0 entries are kept, mapping channel to
        // association for the channel selection in applyInverseTransforms, and a repeated channel
        // replaces its earlier mapping.
        final short entriesCount = (short) streamReader.readShort();
        for (int i = 0; i < entriesCount; i++)
        {
            final short channel = (short) streamReader.readShort();
            final short type = (short) streamReader.readShort();
            final short association = (short) streamReader.readShort();
            if (type == 0)
            {
                commandList.tileMap.put((int) channel, (int) association);
            }
        }
    }

    /** Reads the component mapping (cmap) box. */
    private static final void readColourMap(final BigEndianReader streamReader, final long boxLength, final int boxStart)
    {
        // The entry count comes from the bytes left in the box after its header: a 20-byte box
        // read from an 8-byte header leaves 12 bytes, three four-byte entries of component,
        // mapping type and palette column.
        final int len = (int) (boxLength - (streamReader.getPosition() - boxStart));
        final int entryCount = len / 4;
        final ComponentMapping channel = new ComponentMapping();
        channel.component = new int[entryCount];
        channel.mappingType = new int[entryCount];
        channel.paletteColumn = new int[entryCount];
        for (int i = 0; i < entryCount; i++)
        {
            channel.component[i] = streamReader.readShort();
            channel.mappingType[i] = streamReader.readByte();
            channel.paletteColumn[i] = streamReader.readByte();
        }
    }

    /** Reads the colour specification (colr) box; used for enumerated colour spaces. */
    private static final void readColourSpec(final ObjectReader commandList, final BigEndianReader streamReader)
    {
        // Method 1 stores the enumerated colour space id used by decode and
        // applyInverseTransforms; method 2 reads one more int and discards it; other methods read
        // nothing further, and the caller skips the rest of the box.
        commandList.colourMethod = streamReader.readByte(); // method
        streamReader.readByte(); // precedence
        streamReader.readByte(); // colour space approximation
        if (commandList.colourMethod == 1)
        { // Enumerated Colorspace
            commandList.colourSpaceId = streamReader.readInt();
        }
        else if (commandList.colourMethod == 2)
        { // Restricted ICC profile
            streamReader.readInt();
        }
    }

    /** Reads the bits per component (bpcc) box. */
    private static final void readBitsPerComponent(final ObjectReader commandList, final BigEndianReader streamReader)
    {
        // One byte per component, so componentCount must already hold the image header's value.
        commandList.bitDepths = new byte[commandList.componentCount];
        for (int offset = 0; offset < commandList.bitDepths.length; offset++)
        {
            byte theByte = (byte) streamReader.readByte();
            commandList.bitDepths[offset] = theByte;
        }
    }

    private static final void readTileParts(final ObjectReader commandList, final BigEndianReader streamReader)
    {
        // Revisits every codestream box start queued by readBoxes and parses its markers up to the
        // end of that box.
        for (final int vpos : (List<Integer>) commandList.entries)
        {
            streamReader.setPosition(vpos); // Go to current box

            long valueOfBox;
            valueOfBox = streamReader.readInt(); // read value of box if not zero
            // Length 1 skips the 4-byte type and reads the 64-bit length; length 0 runs to the end
            // of the data; other lengths leave the cursor just after the length field.
            if (valueOfBox == 1)
            {
                streamReader.setPosition(streamReader.getPosition() + 4);
                valueOfBox = streamReader.readLong();
            }
            else if (valueOfBox == 0)
            {
                valueOfBox = streamReader.getLength() - vpos;
            }
            // endPoint is absolute: box start plus box length.
            final long endPoint = vpos + valueOfBox;
            readCodestreamMarkers(commandList, streamReader, endPoint);
        }
    }

    /** Dispatches every JPEG2000 marker segment inside a codestream. */
    private static final void readCodestreamMarkers(
            final ObjectReader commandList,
            final BigEndianReader streamReader,
            final long endPoint)
    {
        // Each step reads a 16-bit marker and dispatches it; the loop ends at endPoint or after
        // the end-of-image marker, and unlisted values fall through after consuming only their two
        // bytes.
        boolean readingMarkers = true;

        while (streamReader.getPosition() < endPoint && readingMarkers)
        {
            // Get marker
            final int marker = streamReader.readShort();

            switch (marker)
            {
                case 0xFF4F:
                    // Start of codestream, main header follows
                    commandList.complete = true;
                    break;
                case 0xFF51:
                    // Image and tile size marker segment
                    readImageSize(streamReader, commandList);
                    break;
                case 0xFF52:
                    // Coding style default marker
                    readCodingStyle(streamReader, commandList);
                    break;
                case 0xFF53:
                case 0xFF55:
                case 0xFF57:
                case 0xFF5F:
                case 0xFF60:
                case 0xFF63:
                case 0xFF64:
                {
                    // skipped marker segments
                    final int fieldSize = streamReader.readShort();
                    // The segment length counts its own two bytes, hence the -2 after reading it:
                    // a length of 10 skips 8 more bytes.
                    streamReader.setPosition(streamReader.getPosition() + fieldSize - 2);
                    break;
                }
                case 0xFF58:
                    // Packet length, tile-part header
                    skipSegment(streamReader);
                    break;
                case 0xFF5C:
                    // Quantization default marker
                    readQuantization(streamReader, commandList);
                    break;
                case 0xFF5D:
                    // Quantization component marker
                    readComponentQuantization(streamReader, commandList);
                    break;
                case 0xFF5E:
                    // Region of interest marker
                    readComponentShift(commandList, streamReader);
                    break;
                case 0xFF90:
                    // Start of tile-part marker
                    readTileHeader(streamReader, commandList);
                    break;
                case 0xFF93:
                    // Start of data marker
                    try
                    {
                        // A failure inside tile data is logged, and parsing resumes with the next
                        // marker read from wherever the cursor stopped.
                        readTileData(commandList, streamReader);
                    }
                    catch (Exception e)
                    {
                        ErrorLog.log("Insufficent jpx data found");
                    }
                    break;
                case 0xFFD9:
                    // End of image marker
                    readingMarkers = false;
                    break;
                default:
                    break;
            }
        }
    }

    /** Reads a region of interest marker segment holding a component shift. */
    private static final void readComponentShift(final ObjectReader commandList, final BigEndianReader streamReader)
    {
        // The segment holds a component byte, a style byte and the shift; shifts for components
        // outside bitCounts are ignored, and the cursor is reset from the segment start so any
        // extra bytes are skipped.
        final int startPos = streamReader.getPosition();
        final int oft = streamReader.readShort();
        final int component = streamReader.readByte();
        streamReader.readByte(); // style
        final int val = streamReader.readByte(); // shift
        if (component >= 0 && component < commandList.bitCounts.length)
        {
            commandList.bitCounts[component] = val;
        }

        // reset parser pointer
        streamReader.setPosition(startPos + oft);
    }

    private static final void readTileHeader(final BigEndianReader streamReader, final ObjectReader commandList)
    {
        // headerStart is the marker's own position, two bytes back, because the tile-part length
        // counts from there.
        int headerStart = streamReader.getPosition() - 2;

        streamReader.readShort(); // Segment length

        final Tile currentTileObj = new Tile();

        currentTileObj.index = streamReader.readShort();
        int length = streamReader.readInt();

        // Length 0 means the tile-part runs to two bytes before the end of the data; otherwise the
        // end is absolute, so a marker at 500 with length 1200 ends at 1700.
        currentTileObj.end = (length == 0) ? streamReader.getLength() - 2 : length + headerStart;  // get the end location

        currentTileObj.part = streamReader.readByte();

        // the total number of tile-parts of this tile
        streamReader.readByte();

        // Clearing complete routes the following header markers to this tile-part.
        commandList.complete = false;

        // add data from header
        if (currentTileObj.part == 0)
        {
            // Only a tile's first part inherits the main header's coding style and quantization;
            // the component quantization array is shared with commandList.filters by reference, so
            // writes through either are seen by both.
            currentTileObj.header = commandList.bounds;
            currentTileObj.quantization = commandList.colorSpace;
            currentTileObj.componentQuantization = commandList.filters;
        }
        // This Tile holds one tile-part's header; the tile that collects data lives in objectCache
        // at index.
        commandList.tile = currentTileObj;
    }

    /** Reads the packets of the current tile-part. */
    private static final void readTileData(final ObjectReader commandList, final BigEndianReader streamReader)
    {
        // On a tile's first part, its resolution, subband and precinct structures are built in the
        // cached tile before any packet is read; later parts only add packet data to it.
        final Tile currentTileObj = commandList.tile;
        if (currentTileObj.part == 0)
        {
            buildTileComponent(commandList, currentTileObj, currentTileObj.index);
        }
        final int dataStart = streamReader.getPosition();
        final int dataLength = currentTileObj.end - dataStart;
        // The packet reader gets the raw array from the data start to the tile-part end and
        // attributes the data to the cached tile at the same index.
        new PacketBitReader(streamReader.getData(), dataStart, dataLength, (Tile) commandList.objectCache.get(currentTileObj.index)).decodePackets();
        // The cursor is moved past the data explicitly, because packet decoding works on the raw
        // array without advancing it.
        streamReader.setPosition(streamReader.getPosition() + dataLength);
    }

    private static final void skipSegment(final BigEndianReader streamReader)
    {
        // The length counts from the start of the length field, so startPos plus length is the
        // segment end.
        final int startPos = streamReader.getPosition();
        final int fieldSize = streamReader.readShort();

        streamReader.setPosition(startPos + fieldSize);
    }

    private static final void readComponentQuantization(final BigEndianReader streamReader, final ObjectReader commandList)
    {
        // The component index is a single byte; the style goes to the image-wide per-component
        // array in the main header and to the tile's array afterwards, and the cursor ends
        // wherever readQuantizationStyle stops reading.
        final int fieldSize = streamReader.readShort();
        int component = streamReader.readByte(); // component index
        final ImageComponent[] styles = commandList.complete ? commandList.filters : commandList.tile.componentQuantization;
        final ImageComponent style = readQuantizationStyle(streamReader, fieldSize);
        if (component >= 0 && component < styles.length)
        {
            styles[component] = style;
        }
    }

    private static final void readQuantization(final BigEndianReader streamReader, final ObjectReader commandList)
    {

        final int startPos = streamReader.getPosition();

        // The record goes to the image-wide default while complete is true and to the current tile
        // otherwise; the cursor is reset to the segment end either way.
        final int fieldSize = streamReader.readShort();

        if (commandList.complete)
        {
            commandList.colorSpace = readComponentQuantizationStyle(streamReader, fieldSize);
        }
        else
        {
            commandList.tile.quantization = readComponentQuantizationStyle(streamReader, fieldSize);
        }
        streamReader.setPosition(startPos + fieldSize);
    }

    /** Reads a coding style default marker for the image or the current tile. */
    private static final void readCodingStyle(final BigEndianReader streamReader, final ObjectReader commandList)
    {
        final int startPos = streamReader.getPosition();

        final int fieldSize = streamReader.readShort();
        // A tile-level coding style replaces the header the tile copied from the main header in
        // readTileHeader.
        if (commandList.complete)
        {
            commandList.bounds = readImageSizeStyle(streamReader);
        }
        else
        {
            // add extra info for tile (can over-ride image info)
            commandList.tile.header = readImageSizeStyle(streamReader);
        }
        streamReader.setPosition(startPos + fieldSize);
    }

    /** Reads the image and tile size marker and initializes the tiles. */
    private static final void readImageSize(final BigEndianReader streamReader, final ObjectReader commandList)
    {
        // Marker length
        streamReader.readShort();

        // read data section
        commandList.grid = readCodestreamHeader(streamReader); // Read image header

        // One slot per component for component quantization markers; slots left null fall back to
        // the default quantization in decodeTileComponent.
        commandList.filters = new ImageComponent[commandList.grid.numComponents];

        // build the image tiles once header processed
        commandList.buildTiles();
    }

    //Read image header
    private static final ImageGrid readCodestreamHeader(final BigEndianReader headerDictionaryParser)
    {
        // Fields are read in stream order: capabilities, x1 and y1, x0 and y0, tile size, tile
        // origin, then per component a depth byte and two separation bytes. The output images take
        // x1 and y1 as width and height, the depth byte plus one is the precision used throughout,
        // and the separations drive upsampling in decodeTileComponent.
        final ImageGrid SIZ = new ImageGrid();
        SIZ.capabilities = headerDictionaryParser.readShort(); // capabilities
        SIZ.x1 = headerDictionaryParser.readInt();
        SIZ.y1 = headerDictionaryParser.readInt();
        SIZ.x0 = headerDictionaryParser.readInt();
        SIZ.y0 = headerDictionaryParser.readInt();
        SIZ.tileWidth = headerDictionaryParser.readInt();
        SIZ.tileHeight = headerDictionaryParser.readInt();
        SIZ.tileX0 = headerDictionaryParser.readInt();
        SIZ.tileY0 = headerDictionaryParser.readInt();
        SIZ.numComponents = headerDictionaryParser.readShort(); // Number of components
        SIZ.subsampling = new int[SIZ.numComponents][3];
        for (int i = 0; i < SIZ.numComponents; i++)
        {
            SIZ.subsampling[i][0] = headerDictionaryParser.readByte(); // component bit depth (sgnd and bit depth)
            SIZ.subsampling[i][1] = headerDictionaryParser.readByte(); // component x separation
            SIZ.subsampling[i][2] = headerDictionaryParser.readByte(); // component y separation
        }

        return SIZ;
    }

    //Read coding style parameters
    private final static BoundsData readImageSizeStyle(final BigEndianReader filterBitsReader)
    {
        // Reads a coding style body field by field; readCodingStyle resets the cursor to the
        // segment end afterwards.
        final BoundsData COXOut = new BoundsData();

        final int xd = filterBitsReader.readByte();

        // bitmasked flags
        //bit 0: precincts defined below
        //bit 1: If set, SOP marker segments used
        //bit 2: If set, EPH marker segments used
        COXOut.precinctsDefined = (xd & 0x01) != 0;
        COXOut.sopMarkers = (xd & 0x02) != 0;
        COXOut.ephMarkers = (xd & 0x04) != 0;

        //This field represents the progression order
        COXOut.progression = filterBitsReader.readByte();

        COXOut.depth = filterBitsReader.readShort(); // Layers

        COXOut.transform = filterBitsReader.readByte(); // Multiple component transform

        COXOut.maxLevel = filterBitsReader.readByte(); // Decompositions

        // Stored as exponents, so a byte of 4 gives 6; buildTileComponent compares them with
        // precinct exponents.
        COXOut.blockWidth = filterBitsReader.readByte() + 2; // Code block width exponent

        COXOut.blockHeight = filterBitsReader.readByte() + 2; // Code block height exponent

        // 0, 1, 2, 3, 4, 5: BYPASS, RESET, TERMALL, VERTCAUSAL, PREDTERM, SEGSYMBOLS
        final int codeBlockStyle = filterBitsReader.readByte(); // Code block mode

        COXOut.blockStyle = codeBlockStyle;

        COXOut.bypass = (codeBlockStyle & 0x01) != 0; // BYPASS
        COXOut.reset = (codeBlockStyle & 0x02) != 0; // RESET
        COXOut.termAll = (codeBlockStyle & 0x04) != 0; // TERMALL
        COXOut.vertCausal = (codeBlockStyle & 0x08) != 0; // VERTCAUSAL
        COXOut.predTerm = (codeBlockStyle & 0x10) != 0; //PREDTERM
        COXOut.segSymbols = (codeBlockStyle & 0x20) != 0; // SEGSYMBOLS

        // wavelet 1 selects the reversible paths; 0 selects the real-valued inverse and the
        // non-unit step sizes.
        COXOut.wavelet = filterBitsReader.readByte(); // Transformation

        // One precinct byte per resolution level, maxLevel + 1 in all; without the flag
        // buildTileComponent uses exponent 15 on both sides.
        if (COXOut.precinctsDefined)
        { // If precincts
            COXOut.precinctSizes = new int[COXOut.maxLevel + 1];
            for (int i = 0; i < COXOut.precinctSizes.length; i++)
            {
                COXOut.precinctSizes[i] = filterBitsReader.readByte(); // Precinct sizes
            }
        }
        return COXOut;
    }

    //Read quantization default style
    private final static ImageComponent readComponentQuantizationStyle(final BigEndianReader streamReader, final int filterBitLength)
    {
        // Body of a default quantization segment; the length minus 3 (two length bytes and the
        // style byte) is the number of bytes left.
        final ImageComponent QCXO = new ImageComponent();

        final byte typeOfBits = (byte) streamReader.readByte();
        BitReader filterBitsReader = new BitReader(new byte[]{typeOfBits});
        // The first three bits BitReader yields become guardBits and the next five the style.
        QCXO.guardBits = filterBitsReader.readBits(3); // Guard bits
        QCXO.style = filterBitsReader.readBits(5); // Quantization style
        QCXO.perSubband = false;
        int extraBits = filterBitLength - 3;
        switch (QCXO.style)
        {
            // Style 0: one byte per subband whose five bits give the exponent, with mantissa 0; a
            // length of 13 leaves 10 bytes, 10 subbands, the count for 3 decomposition levels.
            case 0: // No quantization
                QCXO.perSubband = true;
                QCXO.exponents = new int[extraBits];
                QCXO.mantissas = new int[extraBits];
                for (int pos = 0; pos < extraBits; pos++)
                {
                    filterBitsReader = new BitReader(new byte[]{(byte) streamReader.readByte()});
                    QCXO.exponents[pos] = filterBitsReader.readBits(5);
                    QCXO.mantissas[pos] = 0; // Set mantissa to 0
                }
                break;

            // Style 1: one 16-bit value, a 5-bit exponent then an 11-bit mantissa; perSubband
            // stays false, so decodeTileComponent derives the other levels' exponents.
            case 1: // Scalar derived
                final byte[] buffer = {(byte) streamReader.readByte(), (byte) streamReader.readByte()};
                filterBitsReader = new BitReader(buffer);
                final int exp = filterBitsReader.readBits(5); // Set the exponent
                final int mnt = filterBitsReader.readBits(11); // Set the mantissa
                QCXO.exponents = new int[]{exp};
                QCXO.mantissas = new int[]{mnt};
                break;
            // Style 2: two bytes per subband; a length of 23 leaves 20 bytes and 10 subbands.
            case 2: // Scalar expounded
                final int breaker = extraBits / 2; // two bytes per subband
                QCXO.perSubband = true;
                QCXO.exponents = new int[breaker];
                QCXO.mantissas = new int[breaker];
                for (int k2 = 0; k2 < breaker; k2++)
                {

                    final byte[] valueBytes = {(byte) streamReader.readByte(), (byte) streamReader.readByte()};

                    filterBitsReader = new BitReader(valueBytes);

                    QCXO.exponents[k2] = filterBitsReader.readBits(5);
                    QCXO.mantissas[k2] = filterBitsReader.readBits(11);
                }
                break;

            default:
                break;
        }
        return QCXO;
    }

    //Read component quantization style
    private final static ImageComponent readQuantizationStyle(final BigEndianReader streamReader, final int QCCLength)
    {
        // Body of a component quantization segment; the length minus 4 covers the length field,
        // the component byte already read by the caller and the style byte, and the style cases
        // match readComponentQuantizationStyle.
        final ImageComponent QCDOut = new ImageComponent();

        final byte value = (byte) streamReader.readByte();

        BitReader filterBitsReader = new BitReader(new byte[]{value});
        QCDOut.guardBits = filterBitsReader.readBits(3); // Guard bits

        QCDOut.style = filterBitsReader.readBits(5); // Quantization style

        QCDOut.perSubband = false;
        int extraBits = QCCLength - 4;
        switch (QCDOut.style)
        {
            case 0:
                // No quantization
                QCDOut.perSubband = true;
                QCDOut.exponents = new int[extraBits];
                QCDOut.mantissas = new int[extraBits];
                for (int pos = 0; pos < extraBits; pos++)
                {
                    filterBitsReader = new BitReader(new byte[]{(byte) streamReader.readByte()});
                    QCDOut.exponents[pos] = filterBitsReader.readBits(5); // Set exponents
                    QCDOut.mantissas[pos] = 0; // Set mantissa to 0
                }
                break;
            case 1:
                // Scalar derived
                final byte[] buffer = {(byte) streamReader.readByte(), (byte) streamReader.readByte()};
                filterBitsReader = new BitReader(buffer);
                final int exp = filterBitsReader.readBits(5); // Set the exponent
                final int mnt = filterBitsReader.readBits(11); // Set the mantissa
                QCDOut.exponents = new int[]{exp};
                QCDOut.mantissas = new int[]{mnt};
                break;

            case 2:
                // Scalar expounded
                final int breaker = extraBits / 2; // two bytes per subband
                QCDOut.perSubband = true;
                QCDOut.exponents = new int[breaker]; // Initialize exponent array
                QCDOut.mantissas = new int[breaker]; // Initialize mantissa array
                for (int k2 = 0; k2 < breaker; k2++)
                {

                    final byte[] valueBytes = {(byte) streamReader.readByte(), (byte) streamReader.readByte()};

                    filterBitsReader = new BitReader(valueBytes);

                    QCDOut.exponents[k2] = filterBitsReader.readBits(5); // Set exponent
                    QCDOut.mantissas[k2] = filterBitsReader.readBits(11); // Set mantissa
                }
                break;
            default:
                break;
        }
        return QCDOut;
    }

    /**
     * Creates the resolution levels and subbands of every component of a tile
     */
    private static final void buildTileComponent(final ObjectReader commandList, final Tile currTile, final int tile)
    {
        // The cached tile takes coding style and quantization from the tile-part holder only where
        // it has none yet, so values set earlier are kept.
        final Tile tempCurrTile = (Tile) commandList.objectCache.get(tile);

        tempCurrTile.header = tempCurrTile.header != null ? tempCurrTile.header : currTile.header;
        tempCurrTile.quantization = tempCurrTile.quantization != null ? tempCurrTile.quantization : currTile.quantization;
        tempCurrTile.componentQuantization = tempCurrTile.componentQuantization != null ? tempCurrTile.componentQuantization : currTile.componentQuantization;

        // range is the decomposition count; resolution levels run from 0 to range inclusive.
        int range = tempCurrTile.header.maxLevel;

        int linitM = tempCurrTile.header.blockWidth;
        int linitN = tempCurrTile.header.blockHeight;

        for (final TileComponent comp : (List<TileComponent>) tempCurrTile.components)
        { // For each component

            // Loop through all decomposition levels
            for (int resolutionLevel = 0; resolutionLevel <= range; resolutionLevel++)
            {
                int precinctWidthExponent = 15;
                int precinctHeightExponent = 15;
                // get precinct size
                if (tempCurrTile.header.precinctsDefined)
                {
                    // The low nibble is the width exponent and the high nibble the height
                    // exponent, so a byte 0x75 gives width 5 and height 7.
                    final int currentSize = tempCurrTile.header.precinctSizes[resolutionLevel];
                    precinctWidthExponent = currentSize & 0x0F;
                    precinctHeightExponent = currentSize >> 4;
                }

                // Code block exponents are capped by the precinct exponent, less one above level 0
                // where precinct sizes inside subbands are halved: block exponent 6 with precinct
                // exponent 6 gives 6 at level 0 and 5 above it.
                final int linitMLocal = resolutionLevel == 0 ? Math.min(linitM, precinctWidthExponent) : Math.min(linitM, precinctWidthExponent - 1);
                final int linitNLocal = resolutionLevel == 0 ? Math.min(linitN, precinctHeightExponent) : Math.min(linitN, precinctHeightExponent - 1);
                final TileGrid resData = new TileGrid(); // Resolution data
                // Level r covers the component at a 2^(range - r) reduction: x1 100 with range 3
                // gives 13 at level 0 (ceil of 12.5), 25 at level 1 and 100 at level 3.
                int subSamplingFactor = 1 << (range - resolutionLevel);

                resData.x0 = (int) Math.ceil((1.0 * comp.x0) / subSamplingFactor); // Resolution of current resolution level
                resData.x1 = (int) Math.ceil((1.0 * comp.x1) / subSamplingFactor);
                resData.y0 = (int) Math.ceil((1.0 * comp.y0) / subSamplingFactor);
                resData.y1 = (int) Math.ceil((1.0 * comp.y1) / subSamplingFactor);

                setupPrecincts(resData, resolutionLevel, precinctWidthExponent, precinctHeightExponent);

                if (resolutionLevel == 0) // Decomposition scale
                {
                    // Resolution level 0 - LL subband only
                    createLowpassBand(range, comp, linitMLocal, linitNLocal, resData);
                }
                else
                {
                    // Resolution level > 0 - LH, HL, HH subbands
                    createDetailBands(range, comp, resolutionLevel, linitMLocal, linitNLocal, resData);
                }
                comp.entries.add(resData); // Add resolution
            }
        }

        // The progression iterator is attached only after every component's levels are in place.
        createProgression(commandList, tempCurrTile, tile);

    }

    /** Creates LH, HL, and HH subbands -- the resolution level > 0 case of {@link #buildTileComponent}. */
    private static final void createDetailBands(
            final int range,
            final TileComponent comp,
            final int resolutionLevel,
            final int linitMLocal,
            final int linitNLocal,
            final TileGrid resData)
    {
        TileBand currSub;
        // Extents use factor 2^(range + 1 - level) with a half-factor offset on the high-pass
        // axis: type 2 offsets x, type 1 offsets y, type 3 both. With range 3, level 3 and
        // component x1 101, the factor is 2 and the offset 1, so type 2 ends at ceil(100 / 2) = 50
        // and type 1 at ceil(101 / 2) = 51; bands are added as types 2, 1, 3, the order
        // decodeTileComponent follows.
        final int subSamplingFactor1 = 1 << (range + 1 - resolutionLevel);
        final int offsetFactor = 1 << ((range + 1 - resolutionLevel) - 1);
        currSub = new TileBand((byte) 2);
        currSub.minX = (int) Math.abs(Math.ceil((1.0 * comp.x0 - offsetFactor) / subSamplingFactor1));
        currSub.minY = (int) Math.abs(Math.ceil((1.0 * comp.y0) / subSamplingFactor1));
        currSub.maxX = (int) Math.abs(Math.ceil((1.0 * comp.x1 - offsetFactor) / subSamplingFactor1));
        currSub.maxY = (int) Math.abs(Math.ceil((1.0 * comp.y1) / subSamplingFactor1));
        resData.bands.add(currSub);
        ObjectReader.fillTileGrid(resData, currSub, linitMLocal, linitNLocal);

        currSub = new TileBand((byte) 1);
        currSub.minX = (int) Math.abs(Math.ceil((1.0 * comp.x0) / subSamplingFactor1));
        currSub.minY = (int) Math.abs(Math.ceil((1.0 * comp.y0 - offsetFactor) / subSamplingFactor1));
        currSub.maxX = (int) Math.abs(Math.ceil((1.0 * comp.x1) / subSamplingFactor1));
        currSub.maxY = (int) Math.abs(Math.ceil((1.0 * comp.y1 - offsetFactor) / subSamplingFactor1));
        resData.bands.add(currSub);
        ObjectReader.fillTileGrid(resData, currSub, linitMLocal, linitNLocal);

        currSub = new TileBand((byte) 3);
        currSub.minX = (int) Math.abs(Math.ceil((1.0 * comp.x0 - offsetFactor) / subSamplingFactor1));
        currSub.minY = (int) Math.abs(Math.ceil((1.0 * comp.y0 - offsetFactor) / subSamplingFactor1));
        currSub.maxX = (int) Math.abs(Math.ceil((1.0 * comp.x1 - offsetFactor) / subSamplingFactor1));
        currSub.maxY = (int) Math.abs(Math.ceil((1.0 * comp.y1 - offsetFactor) / subSamplingFactor1));
        resData.bands.add(currSub);
        ObjectReader.fillTileGrid(resData, currSub, linitMLocal, linitNLocal);
    }

    /** Creates the LL subband -- the resolution level 0 case of {@link #buildTileComponent}. */
    private static final void createLowpassBand(
            final int range,
            final TileComponent comp,
            final int linitMLocal,
            final int linitNLocal,
            final TileGrid resData)
    {
        // The LL extent is the component extent divided by 2^range and rounded up, so x1 100 with
        // range 3 gives 13.
        final int subSamplingFactor2 = 1 << range;
        final TileBand currSub = new TileBand((byte) 0);
        currSub.minX = (int) Math.abs(Math.ceil((1.0 * comp.x0) / subSamplingFactor2));
        currSub.minY = (int) Math.abs(Math.ceil((1.0 * comp.y0) / subSamplingFactor2));
        currSub.maxX = (int) Math.abs(Math.ceil((1.0 * comp.x1) / subSamplingFactor2));
        currSub.maxY = (int) Math.abs(Math.ceil((1.0 * comp.y1) / subSamplingFactor2));
        resData.bands.add(currSub);
        ObjectReader.fillTileGrid(resData, currSub, linitMLocal, linitNLocal);
    }

    private static final void createProgression(final ObjectReader commandList, final Tile tempCurrTile, final int tile)
    {

        // The progression byte from the coding style picks the packet iterator; values outside
        // 0..4 are logged and leave the iterator unset.
        switch (tempCurrTile.header.progression)
        {
            case 0:
                tempCurrTile.iterator = new LayerResolutionIterator(commandList, tile);
                break;
            case 1:
                tempCurrTile.iterator = new org.jpedal.o.c.ResolutionLayerIterator(commandList, tile);
                break;
            case 2:
                tempCurrTile.iterator = new org.jpedal.o.c.downsample.TiledImageDecoder(commandList, tile);
                break;
            case 3:
                tempCurrTile.iterator = new PrecinctPositionIterator(commandList, tile);
                break;
            case 4:
                tempCurrTile.iterator = new PrecinctBlockIterator(commandList, tile);
                break;
            default:
                ErrorLog.log("Unknown progression order found");
                break;
        }
    }

    /**
     * Builds the precinct partition of a resolution level.
     */
    public final static void setupPrecincts(final TileGrid tileResolution, final int decompositionLevel, final int precinctWidth, final int precinctHeight)
    {
        // Precinct sizes come from exponents, halved inside subbands above level 0. The count per
        // axis is ceil(x1 / size) - floor(x0 / size), and 0 for an empty range, so x0 0, x1 300
        // and size 128 give 3 precincts across.
        final PrecinctInfo info = new PrecinctInfo();
        info.precinctWidth = 1 << precinctWidth;
        info.precinctHeight = 1 << precinctHeight;
        int offset = decompositionLevel == 0 ? 0 : -1;
        info.precinctWidthInSubband = 1 << (precinctWidth + offset);
        info.precinctHeightInSubband = 1 << (precinctHeight + offset);
        info.numPrecinctsWide = (int) ((tileResolution.x1 > tileResolution.x0) ? Math.ceil(1.0 * tileResolution.x1 / info.precinctWidth) - Math.floor(1.0 * tileResolution.x0 / info.precinctWidth) : 0);
        info.numPrecinctsHigh = (int) ((tileResolution.y1 > tileResolution.y0) ? Math.ceil(1.0 * tileResolution.y1 / info.precinctHeight) - Math.floor(1.0 * tileResolution.y0 / info.precinctHeight) : 0);
        info.numPrecincts = info.numPrecinctsWide * info.numPrecinctsHigh;
        tileResolution.layout = info;
    }

}
