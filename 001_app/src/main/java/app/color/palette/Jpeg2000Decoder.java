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

import org.jpedal.decode.l;
import org.jpedal.decode.m;
import org.jpedal.decode.n;
import org.jpedal.decode.q;
import org.jpedal.decode.r;
import org.jpedal.decode.y;
import org.jpedal.o.c.mask.b;
import org.jpedal.r.d;
import org.jpedal.utils.ErrorLog;
import org.jpedal.r.h;
import org.jpedal.r.j;

/**
 * JPEG2000 decoder supporting JP2 files and raw codestreams.
 */
public final class Jpeg2000Decoder extends AbstractImageWriter implements ImageDecoder
{
    private n decodedImage;

    /** Parsed codestream of the most recent decodeRaw(). */
    public final n getDecodedImage()
    {
        return decodedImage;
    }

    //Decode an input stream into a buffered image
    @Override
    public final BufferedImage decode(final byte[] data) throws Exception
    {
        final n commandList = parseCodestream(data);

        if (commandList.l != null && commandList.h_3.j == 1)
        { // Palette indexed image
            final b decodeParams = commandList.h_3;
            final List<org.jpedal.o.d.a_2> resultImages = new ArrayList<>();

            for (int currentTile = 0; currentTile < commandList.n.size(); currentTile++)
            { // For every tile
                final d currentTileObj = (d) commandList.n.get(currentTile);
                final org.jpedal.o.d.a_2 resultTile = decodeTileComponent(commandList, currentTileObj, 0);
                ((h) currentTileObj.l.get(0)).f.clear();

                final byte[] indexData = new byte[resultTile.c * resultTile.d];
                resultTile.f_3 = indexData;

                int workingValue = 0;
                final float[] samples = resultTile.e_3;
                final int bitShiftAmount = decodeParams.k[0][0] + 1 - 8;

                if (bitShiftAmount == 0)
                {
                    for (final float currentSample : samples)
                    {
                        indexData[workingValue++] = (byte) (int) (currentSample <= -127.5F ? 0.0F : currentSample >= 127.5F ? 255.0F : currentSample + 128.5F);
                    }
                }
                else if (bitShiftAmount < 0)
                {
                    final float baseOffsetValue = 1 << decodeParams.k[0][0];
                    final int safeMaxValue = (1 << decodeParams.k[0][0] + 1) - 1;

                    for (final float currentSample : samples)
                    {
                        indexData[workingValue++] = (byte) (int) Math.max(0.0F, Math.min(currentSample + baseOffsetValue, safeMaxValue));
                    }
                }
                resultImages.add(resultTile);
            }

            commandList.n.clear();

            final byte[] indices;
            if (resultImages.size() == 1)
            { // Single tile
                indices = resultImages.get(0).f_3;
            }
            else
            {
                indices = mergeTileComponents(decodeParams, resultImages);
            }

            if (commandList.c == 12)
            {
                return applyPaletteCmyk(commandList, decodeParams, indices);
            }
            return applyPalette(commandList, decodeParams, indices);
        }
        else if (commandList.c == 12)
        {
            return decodeComponentsImage(commandList);
        }
        else
        {
            return decodeFromTiles(commandList);
        }
    }

    /** Maps palette indices to palette entries in an image of the palette's column count. */
    private static final BufferedImage applyPalette(final n commandList, final b dimensions, final byte[] indices)
    {
        final BufferedImage imageResult = paethPredictor(commandList.l.b, dimensions.b, dimensions.c);
        if (imageResult != null)
        {
            final byte[] imageData = ((DataBufferByte) imageResult.getRaster().getDataBuffer()).getData();
            int workingValue = 0;
            for (final byte index : indices)
            {
                final int[] entry = commandList.l.d[index & 0xFF];
                for (final int entryValue : entry)
                {
                    imageData[workingValue++] = (byte) entryValue;
                }
            }
        }
        return imageResult;
    }

    /** Maps palette indices to four-component palette entries and converts them to an RGB image. */
    private static final BufferedImage applyPaletteCmyk(final n commandList, final b dimensions, final byte[] indices)
    {
        final byte[] paletteData = new byte[4 * dimensions.b * dimensions.c];
        int workingValue = 0;
        for (final byte index : indices)
        {
            final int[] entry = commandList.l.d[index & 0xFF];
            for (final int entryValue : entry)
            {
                paletteData[workingValue] = (byte) entryValue;
                workingValue++;
            }
        }

        final BufferedImage imageResult = new BufferedImage(dimensions.b, dimensions.c, BufferedImage.TYPE_3BYTE_BGR);
        final byte[] imageData = ((DataBufferByte) imageResult.getRaster().getDataBuffer()).getData();
        int pixelIndex = 0;
        final int pixelCount = dimensions.b * dimensions.c;
        final PaletteQuantizer colorMap = new PaletteQuantizer();
        while (pixelIndex < pixelCount)
        {
            colorMap.quantizePixel(pixelIndex++, paletteData, imageData);
        }
        return imageResult;
    }

    private static final BufferedImage decodeComponentsImage(final n commandList)
    {
        final b decodeParams = commandList.h_3;
        final int numberOfComponents = decodeParams.j;

        final List<org.jpedal.o.d.a_2> resultImages = new ArrayList<>();

        for (int currentTile = 0; currentTile < commandList.n.size(); currentTile++)
        { // For every tile
            final d currentTileObj = (d) commandList.n.get(currentTile);
            final org.jpedal.o.d.a_2[] imageData = new org.jpedal.o.d.a_2[numberOfComponents];

            for (int channelIndex = 0; channelIndex < numberOfComponents; channelIndex++)
            { // For every component
                imageData[channelIndex] = decodeTileComponent(commandList, currentTileObj, channelIndex); // Decode a tile component
                final h componentObj = (h) currentTileObj.l.get(channelIndex);
                componentObj.f.clear();
            }

            final org.jpedal.o.d.a_2 resultTile = imageData[0];
            byte[] rawData = new byte[resultTile.c * resultTile.d * numberOfComponents];

            resultTile.f_3 = rawData;

            if (currentTileObj.a.f == 1)
            {
                applyInverseColourTransform(imageData, commandList, currentTileObj, rawData);
            }
            else
            {
                packComponentsUnsigned(numberOfComponents, imageData, commandList, rawData);
            }

            resultImages.add(resultTile);
        }

        commandList.n.clear();

        final byte[] consolidatedData;

        if (resultImages.size() == 1)
        { // Single tile
            consolidatedData = resultImages.get(0).f_3;
        }
        else
        {
            consolidatedData = mergeTileComponents(decodeParams, resultImages);
        }

        return toBufferedImage(decodeParams, consolidatedData);
    }

    private static final byte[] mergeTileComponents(final b dimensions, final List<org.jpedal.o.d.a_2> tileImages)
    {
        final byte[] result = new byte[dimensions.j * dimensions.b * dimensions.c];
        final int componentCount = dimensions.j;
        final int componentStride = dimensions.b * componentCount;

        for (final org.jpedal.o.d.a_2 tile : tileImages)
        {
            final byte[] rawData = tile.f_3;

            final int offsetX = tile.a_3 * componentCount;
            final int offsetY = tile.b;
            final int rowLength = tile.c * componentCount;
            final int numberOfRows = tile.d;

            for (int rowIndex = 0; rowIndex < numberOfRows; rowIndex++)
            {
                System.arraycopy(rawData, rowIndex * rowLength, result, (rowIndex + offsetY) * componentStride + offsetX, rowLength);
            }

            tile.f_3 = null;
        }
        return result;
    }

    private static final void packComponentsUnsigned(
            final int numberOfComponents,
            final org.jpedal.o.d.a_2[] imageComponents,
            final n commandList,
            final byte[] rawData)
    {
        for (int channelIndex = 0; channelIndex < numberOfComponents; channelIndex++)
        {
            final float[] samples = imageComponents[channelIndex].e_3;
            final int bitShiftAmount = (commandList.h_3.k[channelIndex][0] + 1) - 8;
            final float baseOffsetValue = (128 << bitShiftAmount) + 0.5F;
            final float shiftedMaxValue = (int) (127.5F * (1 << bitShiftAmount));
            final float shiftedMinValue = -shiftedMaxValue;

            int workingValue = channelIndex;

            for (final float currentSample : samples)
            {
                rawData[workingValue] = (byte) (currentSample <= shiftedMinValue ? 0 : currentSample >= shiftedMaxValue ? 255 : (int) (currentSample + baseOffsetValue) >> bitShiftAmount);
                workingValue += numberOfComponents;
            }
        }
    }

    private static final void applyInverseColourTransform(
            final org.jpedal.o.d.a_2[] imageData,
            final n commandList,
            final d currentTileObj,
            final byte[] rawData)
    {
        int workingValue = 0;
        final float[] rawY = imageData[0].e_3;
        final float[] rawCb = imageData[1].e_3;
        final float[] rawCr = imageData[2].e_3;
        final float[] rawAlpha = imageData[3].e_3;

        final int bitShiftAmount = (commandList.h_3.k[0][0] + 1) - 8;
        final float baseOffsetValue = (128 << bitShiftAmount) + 0.5F;
        final float safeMaxValue = 255 * (1 << bitShiftAmount);
        final float alphaMinValue = -(safeMaxValue * 0.5F);
        final float alphaMaxValue = safeMaxValue * 0.5F;

        if (currentTileObj.a.k == 0)
        {

            for (int loopIndex = 0; loopIndex < rawY.length; loopIndex++)
            {
                final double samplePosition = rawY[loopIndex] + baseOffsetValue;
                final double cb = rawCb[loopIndex];
                final double cr = rawCr[loopIndex];
                final double alphaValue = rawAlpha[loopIndex];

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

    private static final byte[] mergeComponentBytes(final List<org.jpedal.o.d.a_2> tileImages, final b dimensions)
    {
        final byte[] result;

        if (tileImages.size() == 1)
        {
            result = tileImages.get(0).f_3;
        }
        else
        {
            final int componentCount = dimensions.j;
            result = new byte[componentCount * dimensions.b * dimensions.c];

            final int componentStride = componentCount * dimensions.b;

            for (final org.jpedal.o.d.a_2 tile : tileImages)
            {
                final byte[] rawData = tile.f_3;

                final int offsetX = tile.a_3 * componentCount;
                final int offsetY = tile.b;
                final int rowLength = tile.c * componentCount;
                final int numberOfRows = tile.d;

                for (int rowIndex = 0; rowIndex < numberOfRows; rowIndex++)
                {
                    System.arraycopy(rawData, rowIndex * rowLength, result, (rowIndex + offsetY) * componentStride + offsetX, rowLength);
                }

                tile.f_3 = null;
            }
        }
        return result;
    }

    private static final BufferedImage toBufferedImage(final b dimensions, final byte[] rawData)
    {
        final BufferedImage imageResult = new BufferedImage(dimensions.b, dimensions.c, BufferedImage.TYPE_3BYTE_BGR);
        final byte[] consolidatedData = ((DataBufferByte) imageResult.getRaster().getDataBuffer()).getData();
        int workingValue = 0;

        final int pixelCount = dimensions.b * dimensions.c;
        final PaletteQuantizer colorMap = new PaletteQuantizer();
        while (workingValue < pixelCount)
        {
            colorMap.quantizePixel(workingValue++, rawData, consolidatedData);
        }
        return imageResult;
    }

    private static final BufferedImage decodeFromTiles(final n commandList)
    {
        final b decodeParams = commandList.h_3;

        final int numberOfComponents = decodeParams.j;

        final List<org.jpedal.o.d.a_2> resultImages = new ArrayList<>();

        for (int currentTile = 0; currentTile < commandList.n.size(); currentTile++)
        { // For every tile

            final d currentTileObj = (d) commandList.n.get(currentTile);
            final org.jpedal.o.d.a_2[] imageData = new org.jpedal.o.d.a_2[numberOfComponents];

            for (int channelIndex = 0; channelIndex < numberOfComponents; channelIndex++)
            { // For every component
                imageData[channelIndex] = decodeTileComponent(commandList, currentTileObj, channelIndex); // Decode a tile component
                final h comp = (h) currentTileObj.l.get(channelIndex);
                comp.f.clear();
            }

            final org.jpedal.o.d.a_2 subSubImage = imageData[0];

            byte[] rawData = null;

            if (commandList.n.size() == 1)
            {
                subSubImage.g = paethPredictor(numberOfComponents, subSubImage.c, subSubImage.d); // Default color model
                if (subSubImage.g != null)
                {
                    rawData = ((DataBufferByte) subSubImage.g.getRaster().getDataBuffer()).getData();
                }
            }
            else
            {
                rawData = new byte[subSubImage.c * subSubImage.d * numberOfComponents];

                subSubImage.f_3 = rawData;
            }
            if (rawData == null)
            {
                throw new RuntimeException("Exception in decoding Jpeg2000 data");
            }

            applyInverseTransforms(commandList, numberOfComponents, currentTileObj, imageData, rawData);

            subSubImage.e_3 = null;

            resultImages.add(subSubImage);
        }

        commandList.n.clear();

        if (resultImages.size() == 1)
        { // Single tile
            return resultImages.get(0).g;
        }
        else
        { // If multiple tiles recombine them

            // Default color model
            BufferedImage result = paethPredictor(decodeParams.j, decodeParams.b, decodeParams.c);
            if (result == null)
            {
                return result;
            }

            final byte[] dst = ((DataBufferByte) result.getRaster().getDataBuffer()).getData();

            final int componentCount = decodeParams.j;
            final int componentStride = componentCount * decodeParams.b;

            for (final org.jpedal.o.d.a_2 tile : resultImages)
            {
                final byte[] rawData = tile.f_3;

                final int offsetX = tile.a_3 * componentCount;
                final int offsetY = tile.b;
                final int rowLength = tile.c * componentCount;
                final int numberOfRows = tile.d;

                for (int rowIndex = 0; rowIndex < numberOfRows; rowIndex++)
                {
                    System.arraycopy(rawData, rowIndex * rowLength, dst, (rowIndex + offsetY) * componentStride + offsetX, rowLength);
                }

                tile.f_3 = null;
            }
            return result;
        }
    }

    private static final void applyInverseTransforms(
            final n commandList,
            final int numberOfComponents,
            final d currentTileObj,
            final org.jpedal.o.d.a_2[] imageData,
            final byte[] rawData)
    {
        if (currentTileObj.a.f != 0) // If YCC color space
        {
            int workingValue = 0;

            final boolean hasAlphaChannel = numberOfComponents == 4;
            final boolean useReversibleTransform = currentTileObj.a.k != 0;

            final int bitShiftAmount = (commandList.h_3.k[0][0] + 1) - 8;
            final double baseOffsetValue = (128 << bitShiftAmount) + 0.5F;
            final int safeMaxValue = 255 * (1 << bitShiftAmount);

            if (!useReversibleTransform)
            { // irreversible transform (9-7)
                int projectionIndex = 0;
                final float[] rawY = selectFloatComponent(imageData, 0, commandList);
                final float[] rawCb = selectFloatComponent(imageData, 1, commandList);
                final float[] rawCr = selectFloatComponent(imageData, 2, commandList);
                final float[] matnissa = hasAlphaChannel ? selectFloatComponent(imageData, 3, commandList) : null;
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
                        final double v = matnissa[projectionIndex++];
                        rawData[workingValue++] = (v < 0.0) ? (byte) 0 : (v > safeMaxValue) ? (byte) 255 : (byte) ((int) v >> (bitShiftAmount));
                    }
                }
            }
            else
            { // reversible transform (5-3)
                final byte[] valuesByte = new byte[4];
                final float[] rawY = imageData[0].e_3;
                final float[] rawCb = imageData[1].e_3;
                final float[] rawCr = imageData[2].e_3;
                final float[] matnissa = hasAlphaChannel ? imageData[3].e_3 : null;


                for (int loopIndex = 0; loopIndex < rawY.length; loopIndex++)
                {
                    final double samplePosition = rawY[loopIndex] + baseOffsetValue;
                    final double cb = rawCb[loopIndex];
                    final double cr = rawCr[loopIndex];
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
                        final double alphaValue = matnissa[loopIndex];
                        valuesByte[3] = (alphaValue < 0.0) ? (byte) 0 : (alphaValue > safeMaxValue) ? (byte) 255 : (byte) ((int) alphaValue >> (bitShiftAmount));
                        rawData[workingValue++] = selectByteComponent(valuesByte, 3, commandList);
                    }
                }
            }
        }
        else
        { //If no YCC color space
            int workingValue = 0;
            final boolean isYCCKColorspace = (commandList.c == 18) && (numberOfComponents == 3);

            if (isYCCKColorspace)
            {
                // Convert YCC to RGB and write the bytes
                final float[] rawY = selectFloatComponent(imageData, 0, commandList);
                final float[] rawCb = selectFloatComponent(imageData, 1, commandList);
                final float[] rawCr = selectFloatComponent(imageData, 2, commandList);

                final int bitShiftAmount = (commandList.h_3.k[0][0] + 1) - 8;
                final double baseOffsetValue = (128 << bitShiftAmount) + 0.5F;
                final int safeMaxValue = 255 * (1 << bitShiftAmount);
                final int pixelCount = rawY.length;


                for (int loopIndex = 0; loopIndex < pixelCount; loopIndex++)
                {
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
                for (int channelIndex = 0; channelIndex < numberOfComponents; channelIndex++)
                {
                    final float[] samples = imageData[channelIndex].e_3;
                    final int bitShiftAmount = (commandList.h_3.k[channelIndex][0] + 1) - 8;
                    final double baseOffsetValue = (128 << bitShiftAmount) + 0.5F;
                    final int shiftedMaxValue = (int) (127.5F * (1 << bitShiftAmount));
                    final int safeMinValue = -shiftedMaxValue;

                    int workingValue2 = channelIndex;

                    for (final float currentSample : samples)
                    {
                        rawData[workingValue2] = (byte) (currentSample <= safeMinValue ? 0 : currentSample >= shiftedMaxValue ? 255 : (int) (currentSample + baseOffsetValue) >> bitShiftAmount);
                        workingValue2 += numberOfComponents;
                    }
                }
            }
        }
    }

    private final static float[] selectFloatComponent(final org.jpedal.o.d.a_2[] imageComponents, final int index, final n commandList)
    {
        if (commandList.o.isEmpty())
        {
            return imageComponents[index].e_3;
        }
        else
        {
            if (commandList.o.containsKey(index))
            {
                return imageComponents[((Integer) commandList.o.get(index)).intValue() - 1].e_3;
            }
            else
            {
                return imageComponents[index].e_3;
            }
        }
    }

    private final static byte selectByteComponent(final byte[] rawData, final int index, final n commandList)
    {
        if (commandList.o.isEmpty())
        {
            return rawData[index];
        }
        else
        {
            if (commandList.o.containsKey(index))
            {
                return rawData[((Integer) commandList.o.get(index)).intValue() - 1];
            }
            else
            {
                return rawData[index];
            }
        }
    }

    //Decode codestream tile component
    private static final org.jpedal.o.d.a_2 decodeTileComponent(final n commandList, final d currentTileObj, final int compID)
    {
        final b decodeParams = commandList.h_3;
        final h component = (h) currentTileObj.l.get(compID); // Get component
        org.jpedal.o.a.a_2 sqcd = currentTileObj.c[compID] != null ? currentTileObj.c[compID] : currentTileObj.b; // Quantization style
        final l codingStyle = currentTileObj.a;
        int decompositionLevels = codingStyle.g; // Decomposition levels
        int guardBits; // Guard bits
        int componentBitsOfPrecision; // Bits of precision
        boolean reversible; // Transformation
        final List<org.jpedal.o.d.a_2> tileData = new ArrayList<>(); // Tile data
        int bandIndexOffset = 0; // Subband index

        guardBits = sqcd.a;

        componentBitsOfPrecision = (decodeParams.k[compID][0] + 1);

        reversible = (codingStyle.k == 1);

        for (int currentResolutionLevel = 0; currentResolutionLevel <= decompositionLevels; currentResolutionLevel++)
        { // For every resolution
            final j resData = (j) component.f.get(currentResolutionLevel);
            final int arraySizeX = resData.a();
            final int arraySizeY = resData.b();
            final float[] tileValues = new float[arraySizeX * arraySizeY];

            int exponentOfSBt;
            int mantissaOfSBt;

            for (final TileBand currSub : (List<TileBand>) resData.f)
            { // For every subband

                if (!sqcd.c)
                {
                    exponentOfSBt = sqcd.d[0] + (currentResolutionLevel > 0 ? 1 - currentResolutionLevel : 0);
                    mantissaOfSBt = sqcd.e_3[0];
                }
                else
                {
                    exponentOfSBt = sqcd.d[bandIndexOffset];
                    mantissaOfSBt = sqcd.e_3[bandIndexOffset];
                    bandIndexOffset++;
                }

                final int c = currSub.type == 1 || currSub.type == 2 ? 1 : currSub.type == 3 ? 2 : 0; // Calculate subband number
                final float gainLog2 = c; // Gain log 2 for subband
                // Calculate stepsize
                final float stepsize = (float) (codingStyle.k == 1 ? 1.0
                        : (Math.pow(2.0, componentBitsOfPrecision + gainLog2 - exponentOfSBt)) * (1.0F + (mantissaOfSBt / 2048.0F)));

                final int roishift = commandList.m[compID]; // Retrieve ROI shift

                dequantiseSubband(commandList, roishift, tileValues, arraySizeX, currSub, stepsize, guardBits + exponentOfSBt - 1, reversible,
                        (codingStyle.j & 0x20) != 0);
            }
            final org.jpedal.o.d.a_2 tileComponent = new org.jpedal.o.d.a_2();
            tileComponent.c = arraySizeX;
            tileComponent.d = arraySizeY;
            tileComponent.e_3 = tileValues;
            tileData.add(tileComponent);
        }

        final org.jpedal.o.d.a_2 tileResult = AbstractImageWriter.assembleComponent(tileData, component.a, component.b, reversible);

        tileResult.a_3 = component.a;
        tileResult.b = component.b;

        final int outputContinuityVerticalConstant = tileResult.c;
        final int outputContinuityHorizontalConstant = tileResult.d;

        final int resampledContinuityVerticalConstant = outputContinuityVerticalConstant * decodeParams.k[compID][1];
        final int resampledContinuityHorizontalConstant = outputContinuityHorizontalConstant * decodeParams.k[compID][2];

        if ((outputContinuityVerticalConstant != resampledContinuityVerticalConstant) || (outputContinuityHorizontalConstant != resampledContinuityHorizontalConstant))
        { // Check if scaling required for the subband
            tileResult.e_3 = resampleBilinear(tileResult.e_3, outputContinuityVerticalConstant, outputContinuityHorizontalConstant, resampledContinuityVerticalConstant, resampledContinuityHorizontalConstant); // Perform a bilinear scale of the subband
            tileResult.c = resampledContinuityVerticalConstant; // Update values of tile component
            tileResult.d = resampledContinuityHorizontalConstant;
        }
        return tileResult;
    }

    //Resample bilinear: channel, width M, height E, new width, new height
    private static final float[] resampleBilinear(float[] channel, final int M, int E, final int newHIndex, final int newWIndex)
    {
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
                final int point = (int) (currY * M + currX);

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

    private static final void dequantiseSubband(
            final n commandList,
            final int ROIShift,
            final float[] subband,
            final int M,
            final TileBand currSub,
            final float stepsize,
            final int t,
            final boolean reversible,
            final boolean segmentationSymbols)
    {
        final int J = subband.length; // Length of subband
        final int subWidth = currSub.maxX - currSub.minX;
        final List<CodeBlock> j2kCodeBlocks = currSub.blocks;

        int xAddition = 0;
        int yAddition = 0;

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

        int maxArea = commandList.p.length;

        for (final CodeBlock j2kCodeBlock : j2kCodeBlocks)
        { // For every code block in the subband
            final int areaTemp = (j2kCodeBlock.xEnd - j2kCodeBlock.xStart) * (j2kCodeBlock.yEnd - j2kCodeBlock.yStart);
            maxArea = Math.max(areaTemp, maxArea);
        }

        if (maxArea > commandList.p.length)
        {
            commandList.p = new int[maxArea];
            commandList.r_2 = new byte[maxArea];
            commandList.q_2 = new byte[maxArea];
            commandList.s = new byte[maxArea];
            commandList.t = new byte[maxArea];
        }

        for (final CodeBlock j2kCodeBlock : j2kCodeBlocks)
        { // For every code block in the subband
            final int codeBlockWidth = j2kCodeBlock.xEnd - j2kCodeBlock.xStart; // Code block width
            final int codeBlockHeight = j2kCodeBlock.yEnd - j2kCodeBlock.yStart; // Code block height

            if (codeBlockWidth == 0 || codeBlockHeight == 0 || j2kCodeBlock.segments.isEmpty())
            {
                continue; // Skip if code block is empty
            }

            final BitPlaneDecoder currBlock = // Entropy decoder
                    new BitPlaneDecoder(codeBlockWidth, codeBlockHeight, currSub, j2kCodeBlock.zeroBitPlanes, commandList);

            final List<org.jpedal.k.d.h> segments = j2kCodeBlock.segments; // Segments

            int rchunk = 0;
            int numTot = 0;
            for (final org.jpedal.k.d.h segment : segments)
            { // Retrieve total length of code block and number of passes
                rchunk += segment.c - segment.b;
                numTot += segment.d_3 & 0xFF;
            }
            int offset = 0;
            final byte[] rawData = new byte[rchunk]; // Create a byte array
            for (final org.jpedal.k.d.h segment : segments)
            { // Combine all segments into one input
                final int rchunkTemp = segment.c - segment.b; // Get current length
                System.arraycopy(segment.a_3, segment.b, rawData, offset, rchunkTemp); // Combine with code block
                offset += rchunkTemp; // Update offset
            }

            if (rchunk != 0)
            {
                currBlock.setDecoder(new ArithmeticDecoder(rawData, 0, rchunk)); // Setup entropy decoder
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

                int position = j2kCodeBlock.xStart - currSub.minX + (j2kCodeBlock.yStart - currSub.minY) * subWidth; // Start of block

                final byte[] tempMantissas = currBlock.magnitudes; // Sign flags
                final int[] tempWeights = currBlock.codedFlags; // Coefficient magnitudes
                final byte[] tempExponents = currBlock.passCounts; // Decoded bit planes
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
                    final int counter = 2 * (position / subWidth) * (M - subWidth) + xAddition + yAddition;
                    for (int j = 0; j < codeBlockWidth; j++)
                    {
                        if ((param = tempWeights[qw]) != 0)
                        {
                            value = (param + offsetValue) * stepsize;
                            if (tempMantissas[qw] != 0)
                            { // If negative
                                value = -value;
                            }
                            shift = tempExponents[qw] & 0x000000FF;
                            v = yccFlag ? counter + (position << 1) : position;

                            if (reversible && shift >= t)
                            { // If reversible and bit planes reach the magnitude bits
                                subband[v] = value;
                            }
                            else if (v < J)
                            {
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
                                subband[v] = value * (1 << t - shift);
                            }
                        }
                        position++;
                        qw++;
                    }
                    position += (subWidth - codeBlockWidth);
                }
            }
        }
    }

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
        final byte[] raw = new byte[(int) file.length()];
        try (DataInputStream dis = new DataInputStream(new FileInputStream(file)))
        {
            dis.readFully(raw);
        }
        return decode(raw);
    }

    /** Decodes a codestream into interleaved component bytes and keeps the parsed codestream. */
    public final byte[] decodeRaw(final byte[] data) throws Exception
    {
        this.decodedImage = parseCodestream(data);
        final int numberOfComponents = this.decodedImage.h_3.j;
        final List<org.jpedal.o.d.a_2> resultImages = new ArrayList<>();

        for (int currentTile = 0; currentTile < this.decodedImage.n.size(); currentTile++)
        { // For every tile
            final d currentTileObj = (d) this.decodedImage.n.get(currentTile);
            final org.jpedal.o.d.a_2[] imageData = new org.jpedal.o.d.a_2[numberOfComponents];

            for (int channelIndex = 0; channelIndex < numberOfComponents; channelIndex++)
            { // For every component
                imageData[channelIndex] = decodeTileComponent(this.decodedImage, currentTileObj, channelIndex);
                ((h) currentTileObj.l.get(channelIndex)).f.clear();
            }

            final org.jpedal.o.d.a_2 resultTile = imageData[0];
            final byte[] rawData = new byte[resultTile.c * resultTile.d * numberOfComponents];
            resultTile.f_3 = rawData;

            if (currentTileObj.a.f == 1)
            {
                final float[] rawY = imageData[0].e_3;
                final float[] rawCb = imageData[1].e_3;
                final float[] rawCr = imageData[2].e_3;
                float[] rawAlpha = null;
                if (currentTileObj.l.size() == 4)
                {
                    rawAlpha = imageData[3].e_3;
                }

                final int bitShiftAmount = this.decodedImage.h_3.k[0][0] + 1 - 8;
                final float baseOffsetValue = (128 << bitShiftAmount) + 0.5F;
                final float safeMaxValue = 255 * (1 << bitShiftAmount);
                final float alphaMaxValue = safeMaxValue * 0.5F;
                final float alphaMinValue = -alphaMaxValue;

                if (currentTileObj.a.k == 0)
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
                packComponentsToBytes(this.decodedImage, imageData, rawData, numberOfComponents);
            }
            resultImages.add(resultTile);
        }

        this.decodedImage.n.clear();
        return mergeComponentBytes(resultImages, this.decodedImage.h_3);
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
        int workingValue = 0;
        for (int loopIndex = 0; loopIndex < rawY.length; loopIndex++)
        {
            final double samplePosition = rawY[loopIndex] + baseOffsetValue;
            final double cb = rawCb[loopIndex];
            final double cr = rawCr[loopIndex];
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

    private static final void packComponentsToBytes(
            final n commandList,
            final org.jpedal.o.d.a_2[] imageComponents,
            final byte[] rawData,
            final int numberOfComponents)
    {
        for (int channelIndex = 0; channelIndex < numberOfComponents; channelIndex++)
        {
            final float[] samples = imageComponents[channelIndex].e_3;
            final boolean isSigned = (commandList.h_3.k[channelIndex][0] + 1) - 8 == 0;

            if (isSigned)
            {
                int workingValue = channelIndex;

                for (final float currentSample : samples)
                {
                    rawData[workingValue] = (currentSample <= -127.5F) ? (byte) 0 : (currentSample >= 127.5F) ? (byte) 255 : (byte) (currentSample + 128.5F);
                    workingValue += numberOfComponents;
                }
            }
            else if ((commandList.h_3.k[channelIndex][0] + 1) - 8 < 0)
            {
                int workingValue = channelIndex;

                final float baseOffsetValue = (1 << commandList.h_3.k[channelIndex][0]);
                final int safeMaxValue = (1 << (commandList.h_3.k[channelIndex][0] + 1)) - 1;

                for (final float currentSample : samples)
                {
                    rawData[workingValue] = (byte) Math.max(0, Math.min(currentSample + baseOffsetValue, safeMaxValue));
                    workingValue += numberOfComponents;
                }
            }
        }
    }

    /** Parses codestream from input stream. */
    private static final n parseCodestream(final byte[] data) throws Exception
    {
        final n commandList = new n();
        final r dictionaryParser = new r(data);

        final int z = ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
        if (0xFF4F == z)
        {
            // Jpeg 2000 codestream markers in header
            readCodestreamMarkers(commandList, dictionaryParser, data.length);
        }
        else
        {
            // JP2 file structured in boxes
            readBoxes(commandList, dictionaryParser);

            // process data
            readTileParts(commandList, dictionaryParser);
        }

        // Three components declared as colour space 16 are switched to colour space 17
        if (commandList.a_3 == 0x03 && commandList.c == 16)
        {
            commandList.c = 17;
        }
        return commandList;
    }

    /** Reads and validates the JP2 signature box and the file type box. */
    private static final void readJp2Signature(final r dictionaryParser) throws Exception
    {
        final int length = dictionaryParser.f();
        final int id = dictionaryParser.f();
        if (length != 12 && id != 1783636000)
        {
            throw new RuntimeException("Jpeg2000 Error: Not a valid jp2 file ");
        }
        // Signature content
        dictionaryParser.f();

        // File type box
        final long fileTypeBox = dictionaryParser.f();
        final int value = dictionaryParser.f();
        if (value != 0x66747970)
        {
            throw new Exception("Jpeg2000 Error: Not a valid filetype declared in file ");
        }

        boolean jp2Brand = false;
        final long brandLength;
        if (fileTypeBox == 1)
        {
            brandLength = dictionaryParser.h() - 16;
        }
        else
        {
            brandLength = fileTypeBox - 8;
        }
        final long brChunk = brandLength / 4;
        for (int cLoop = 0; cLoop < brChunk; cLoop++)
        {
            final int brComp = dictionaryParser.f();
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
    private static final void readBoxes(final n commandList, final r dictionaryParser) throws Exception
    {
        readJp2Signature(dictionaryParser);

        boolean readingBoxes = true;
        while (dictionaryParser.i() >= 8 && readingBoxes)
        {
            long valueOfBox;
            final int posValue = dictionaryParser.g();
            valueOfBox = dictionaryParser.f();
            int value = dictionaryParser.f();

            if (valueOfBox == 1)
            {
                dictionaryParser.a(dictionaryParser.g() - 8);
                valueOfBox = dictionaryParser.h();
            }
            else if (valueOfBox == 0)
            {
                readingBoxes = false;
            }

            switch (value)
            {

                case 0x6a703268:
                    // Header box
                    readJp2HeaderBox(commandList, dictionaryParser, posValue, valueOfBox);
                    break;

                case 0x6a703263:
                    // Codestream box, read after all boxes
                    commandList.e.add(posValue);
                    dictionaryParser.a((int) (posValue + valueOfBox));
                    break;

                default:
                    dictionaryParser.a((int) (posValue + valueOfBox));
                    break;
            }
        }
    }

    /** Parses every sub-box inside a JP2 header box. */
    private static final void readJp2HeaderBox(
            final n commandList,
            final r dictionaryParser,
            final int posValue,
            final long valueOfBox)
    {
        // Image header box
        final long imageHeaderLength = dictionaryParser.f();
        dictionaryParser.f();
        if (imageHeaderLength == 1)
        {
            dictionaryParser.h();
        }

        dictionaryParser.f(); // height
        dictionaryParser.f(); // width
        commandList.a_3 = dictionaryParser.d(); // number of components
        dictionaryParser.c(); // bits per component
        dictionaryParser.c(); // compression type
        dictionaryParser.c(); // colour space unknown
        dictionaryParser.c(); // intellectual property

        final long hPos = posValue + valueOfBox;

        while (dictionaryParser.g() < hPos)
        {
            // loop through
            final int chBoxStart = dictionaryParser.g();
            final long boxLength2 = dictionaryParser.f();
            final int boxTypeValue = dictionaryParser.f();
            if (boxLength2 == 1)
            {
                dictionaryParser.h();
            }
            boolean doNotSkip = false;

            switch (boxTypeValue)
            {
                case 0x62706363:
                    // Bits per component box
                    readBitsPerComponent(commandList, dictionaryParser);
                    doNotSkip = true; // We've already read to the end of the box
                    break;

                case 0x63646566:
                    // Channel definition box
                    readChannelDefinitions(commandList, dictionaryParser);
                    break;

                case 0x636d6170:
                    // Component mapping box
                    readColourMap(dictionaryParser, boxLength2, chBoxStart);
                    break;

                case 0x636f6c72:
                    // Colour specification box
                    readColourSpec(commandList, dictionaryParser);
                    break;

                case 0x70636c72:
                    // Palette box
                    readPalette(commandList, dictionaryParser);
                    break;

                default:
                    break;

            }

            // any boxes which are not fully read jump to end of box
            if (!doNotSkip)
            {
                dictionaryParser.a((int) (chBoxStart + boxLength2));
            }
        }
        dictionaryParser.a((int) hPos);
    }

    /** Reads the palette (pclr) box: bit depths and entries of every column. */
    private static final void readPalette(final n commandList, final r dictionaryParser)
    {
        final org.jpedal.o.a_2 colourMap = new org.jpedal.o.a_2();
        colourMap.a = dictionaryParser.d();
        colourMap.b = dictionaryParser.c();
        colourMap.c = new int[colourMap.b];
        for (int i = 0; i < colourMap.b; i++)
        {
            colourMap.c[i] = dictionaryParser.c();
        }
        colourMap.d = new int[colourMap.a][colourMap.b];
        for (int i = 0; i < colourMap.a; i++)
        {
            for (int j = 0; j < colourMap.b; j++)
            {
                colourMap.d[i][j] = dictionaryParser.c();
            }
        }
        commandList.l = colourMap;
    }

    /** Reads the channel definition (cdef) box; colour channels are mapped to their association. */
    private static final void readChannelDefinitions(final n commandList, final r dictionaryParser)
    {
        final short entriesCount = dictionaryParser.e();
        for (int i = 0; i < entriesCount; i++)
        {
            final short channel = dictionaryParser.e();
            final short type = dictionaryParser.e();
            final short association = dictionaryParser.e();
            if (type == 0)
            {
                commandList.o.put((int) channel, (int) association);
            }
        }
    }

    /** Reads the component mapping (cmap) box. */
    private static final void readColourMap(final r dictionaryParser, final long boxLength, final int boxStart)
    {
        final int len = (int) (boxLength - (dictionaryParser.g() - boxStart));
        final int naits = len / 4;
        final m channel = new m();
        channel.a = new int[naits];
        channel.b = new int[naits];
        channel.c = new int[naits];
        for (int i = 0; i < naits; i++)
        {
            channel.a[i] = dictionaryParser.d();
            channel.b[i] = dictionaryParser.c();
            channel.c[i] = dictionaryParser.c();
        }
    }

    /** Reads the colour specification (colr) box; used for enumerated colour spaces. */
    private static final void readColourSpec(final n commandList, final r dictionaryParser)
    {
        commandList.d_3 = dictionaryParser.c(); // method
        dictionaryParser.b(); // precedence
        dictionaryParser.c(); // colour space approximation
        if (commandList.d_3 == 1)
        { // Enumerated Colorspace
            commandList.c = dictionaryParser.f();
        }
        else if (commandList.d_3 == 2)
        { // Restricted ICC profile
            dictionaryParser.f();
        }
    }

    /** Reads the bits per component (bpcc) box. */
    private static final void readBitsPerComponent(final n commandList, final r dictionaryParser)
    {
        commandList.b = new byte[commandList.a_3];
        for (int offset = 0; offset < commandList.b.length; offset++)
        {
            byte theByte = dictionaryParser.b();
            commandList.b[offset] = theByte;
        }
    }

    private static final void readTileParts(final n commandList, final r dictionaryParser)
    {
        for (final int vpos : (List<Integer>) commandList.e)
        {
            dictionaryParser.a(vpos); // Go to current box

            long valueOfBox;
            valueOfBox = dictionaryParser.f(); // read value of box if not zero
            if (valueOfBox == 1)
            {
                dictionaryParser.a(dictionaryParser.g() - 4);
                valueOfBox = dictionaryParser.h();
            }
            else if (valueOfBox == 0)
            {
                valueOfBox = dictionaryParser.a() - vpos;
            }
            final long endPoint = vpos + valueOfBox;
            readCodestreamMarkers(commandList, dictionaryParser, endPoint);
        }
    }

    /** Dispatches every JPEG2000 marker segment inside a codestream. */
    private static final void readCodestreamMarkers(
            final n commandList,
            final r dictionaryParser,
            final long endPoint)
    {
        boolean readingMarkers = true;

        while (dictionaryParser.g() < endPoint && readingMarkers)
        {
            // Get marker
            final int marker = dictionaryParser.d();

            switch (marker)
            {
                case 0xFF4F:
                    // Start of codestream, main header follows
                    commandList.g = true;
                    break;
                case 0xFF51:
                    // Image and tile size marker segment
                    readImageSize(dictionaryParser, commandList);
                    break;
                case 0xFF52:
                    // Coding style default marker
                    readCodingStyle(dictionaryParser, commandList);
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
                    final int fieldSize = dictionaryParser.d();
                    dictionaryParser.a(dictionaryParser.g() + fieldSize - 2);
                    break;
                }
                case 0xFF58:
                    // Packet length, tile-part header
                    skipSegment(dictionaryParser);
                    break;
                case 0xFF5C:
                    // Quantization default marker
                    readQuantization(dictionaryParser, commandList);
                    break;
                case 0xFF5D:
                    // Quantization component marker
                    readComponentQuantization(dictionaryParser, commandList);
                    break;
                case 0xFF5E:
                    // Region of interest marker
                    readComponentShift(commandList, dictionaryParser);
                    break;
                case 0xFF90:
                    // Start of tile-part marker
                    readTileHeader(dictionaryParser, commandList);
                    break;
                case 0xFF93:
                    // Start of data marker
                    try
                    {
                        readTileData(commandList, dictionaryParser);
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
    private static final void readComponentShift(final n commandList, final r dictionaryParser)
    {
        final int startPos = dictionaryParser.g();
        final int oft = dictionaryParser.d();
        final int component = dictionaryParser.c();
        dictionaryParser.c(); // style
        final int val = dictionaryParser.c(); // shift
        if (component >= 0 && component < commandList.m.length)
        {
            commandList.m[component] = val;
        }

        // reset parser pointer
        dictionaryParser.a(startPos + oft);
    }

    private static final void readTileHeader(final r dictionaryParser, final n commandList)
    {
        int headerStart = dictionaryParser.g() - 2;

        dictionaryParser.d(); // Segment length

        final d currentTileObj = new d();

        currentTileObj.d = dictionaryParser.d();
        int length = dictionaryParser.f();

        currentTileObj.k = (length == 0) ? dictionaryParser.a() - 2 : length + headerStart;  // get the end location

        currentTileObj.e = dictionaryParser.c();

        // the total number of tile-parts of this tile
        dictionaryParser.c();

        commandList.g = false;

        // add data from header
        if (currentTileObj.e == 0)
        {
            currentTileObj.a = commandList.i;
            currentTileObj.b = commandList.j;
            currentTileObj.c = commandList.k;
        }
        commandList.f_3 = currentTileObj;
    }

    /** Reads the packets of the current tile-part. */
    private static final void readTileData(final n commandList, final r dictionaryParser)
    {
        final d currentTileObj = commandList.f_3;
        if (currentTileObj.e == 0)
        {
            buildTileComponent(commandList, currentTileObj, currentTileObj.d);
        }
        final int dataStart = dictionaryParser.g();
        final int dataLength = currentTileObj.k - dataStart;
        new PacketBitReader(dictionaryParser.a, dataStart, dataLength, (d) commandList.n.get(currentTileObj.d)).readPackets();
        dictionaryParser.a(dictionaryParser.g() + dataLength);
    }

    private static final void skipSegment(final r dictionaryParser)
    {
        final int startPos = dictionaryParser.g();
        final int fieldSize = dictionaryParser.d();

        dictionaryParser.a(startPos + fieldSize);
    }

    private static final void readComponentQuantization(final r dictionaryParser, final n commandList)
    {
        final int fieldSize = dictionaryParser.d();
        int component = dictionaryParser.c(); // component index
        final org.jpedal.o.a.a_2[] styles = commandList.g ? commandList.k : commandList.f_3.c;
        final org.jpedal.o.a.a_2 style = readQuantizationStyle(dictionaryParser, fieldSize);
        if (component >= 0 && component < styles.length)
        {
            styles[component] = style;
        }
    }

    private static final void readQuantization(final r dictionaryParser, final n commandList)
    {

        final int startPos = dictionaryParser.g();

        final int fieldSize = dictionaryParser.d();

        if (commandList.g)
        {
            commandList.j = readComponentQuantizationStyle(dictionaryParser, fieldSize);
        }
        else
        {
            commandList.f_3.b = readComponentQuantizationStyle(dictionaryParser, fieldSize);
        }
        dictionaryParser.a(startPos + fieldSize);
    }

    /** Reads a coding style default marker for the image or the current tile. */
    private static final void readCodingStyle(final r dictionaryParser, final n commandList)
    {
        final int startPos = dictionaryParser.g();

        final int fieldSize = dictionaryParser.d();
        if (commandList.g)
        {
            commandList.i = readImageSizeStyle(dictionaryParser);
        }
        else
        {
            // add extra info for tile (can over-ride image info)
            commandList.f_3.a = readImageSizeStyle(dictionaryParser);
        }
        dictionaryParser.a(startPos + fieldSize);
    }

    /** Reads the image and tile size marker and initializes the tiles. */
    private static final void readImageSize(final r dictionaryParser, final n commandList)
    {
        // Marker length
        dictionaryParser.d();

        // read data section
        commandList.h_3 = readCodestreamHeader(dictionaryParser); // Read image header

        commandList.k = new org.jpedal.o.a.a_2[commandList.h_3.j];

        // build the image tiles once header processed
        commandList.a();
    }

    //Read image header
    private static final b readCodestreamHeader(final r headerDictionaryParser)
    {
        final b SIZ = new b();
        SIZ.a = headerDictionaryParser.d(); // capabilities
        SIZ.b = headerDictionaryParser.f();
        SIZ.c = headerDictionaryParser.f();
        SIZ.d = headerDictionaryParser.f();
        SIZ.e = headerDictionaryParser.f();
        SIZ.f_3 = headerDictionaryParser.f();
        SIZ.g = headerDictionaryParser.f();
        SIZ.h = headerDictionaryParser.f();
        SIZ.i = headerDictionaryParser.f();
        SIZ.j = headerDictionaryParser.d(); // Number of components
        SIZ.k = new int[SIZ.j][3];
        for (int i = 0; i < SIZ.j; i++)
        {
            SIZ.k[i][0] = headerDictionaryParser.c(); // component bit depth (sgnd and bit depth)
            SIZ.k[i][1] = headerDictionaryParser.c(); // component x separation
            SIZ.k[i][2] = headerDictionaryParser.c(); // component y separation
        }

        return SIZ;
    }

    //Read coding style parameters
    private final static l readImageSizeStyle(final r filterBitsReader)
    {
        final l COXOut = new l();

        final int xd = filterBitsReader.c();

        // bitmasked flags
        //bit 0: precincts defined below
        //bit 1: If set, SOP marker segments used
        //bit 2: If set, EPH marker segments used
        COXOut.a = (xd & 0x01) != 0;
        COXOut.b = (xd & 0x02) != 0;
        COXOut.c = (xd & 0x04) != 0;

        //This field represents the progression order
        COXOut.d = filterBitsReader.c();

        COXOut.e = filterBitsReader.d(); // Layers

        COXOut.f = filterBitsReader.c(); // Multiple component transform

        COXOut.g = filterBitsReader.c(); // Decompositions

        COXOut.h = filterBitsReader.c() + 2; // Code block width exponent

        COXOut.i = filterBitsReader.c() + 2; // Code block height exponent

        // 0, 1, 2, 3, 4, 5: BYPASS, RESET, TERMALL, VERTCAUSAL, PREDTERM, SEGSYMBOLS
        final int codeBlockStyle = filterBitsReader.c(); // Code block mode

        COXOut.j = codeBlockStyle;

        COXOut.m = (codeBlockStyle & 0x01) != 0; // BYPASS
        COXOut.n = (codeBlockStyle & 0x02) != 0; // RESET
        COXOut.o = (codeBlockStyle & 0x04) != 0; // TERMALL
        COXOut.p = (codeBlockStyle & 0x08) != 0; // VERTCAUSAL
        COXOut.q = (codeBlockStyle & 0x10) != 0; //PREDTERM
        COXOut.r = (codeBlockStyle & 0x20) != 0; // SEGSYMBOLS

        COXOut.k = filterBitsReader.c(); // Transformation

        if (COXOut.a)
        { // If precincts
            COXOut.l = new int[COXOut.g + 1];
            for (int i = 0; i < COXOut.l.length; i++)
            {
                COXOut.l[i] = filterBitsReader.c(); // Precinct sizes
            }
        }
        return COXOut;
    }

    //Read quantization default style
    private final static org.jpedal.o.a.a_2 readComponentQuantizationStyle(final r dictionaryParser, final int filterBitLength)
    {
        final org.jpedal.o.a.a_2 QCXO = new org.jpedal.o.a.a_2();

        final byte typeOfBits = dictionaryParser.b();
        q filterBitsReader = new q(typeOfBits);
        QCXO.a = filterBitsReader.a(3); // Guard bits
        QCXO.b = filterBitsReader.a(5); // Quantization style
        QCXO.c = false;
        int extraBits = filterBitLength - 3;
        switch (QCXO.b)
        {
            case 0: // No quantization
                QCXO.c = true;
                QCXO.d = new int[extraBits];
                QCXO.e_3 = new int[extraBits];
                for (int pos = 0; pos < extraBits; pos++)
                {
                    filterBitsReader = new q(dictionaryParser.b());
                    QCXO.d[pos] = filterBitsReader.a(5);
                    QCXO.e_3[pos] = 0; // Set mantissa to 0
                }
                break;

            case 1: // Scalar derived
                final byte[] buffer = {dictionaryParser.b(), dictionaryParser.b()};
                filterBitsReader = new q(buffer);
                final int exp = filterBitsReader.a(5); // Set the exponent
                final int mnt = filterBitsReader.a(11); // Set the mantissa
                QCXO.d = new int[]{exp};
                QCXO.e_3 = new int[]{mnt};
                break;
            case 2: // Scalar expounded
                final int breaker = extraBits / 2; // two bytes per subband
                QCXO.c = true;
                QCXO.d = new int[breaker];
                QCXO.e_3 = new int[breaker];
                for (int k2 = 0; k2 < breaker; k2++)
                {

                    final byte[] valueBytes = {dictionaryParser.b(), dictionaryParser.b()};

                    filterBitsReader = new q(valueBytes);

                    QCXO.d[k2] = filterBitsReader.a(5);
                    QCXO.e_3[k2] = filterBitsReader.a(11);
                }
                break;

            default:
                break;
        }
        return QCXO;
    }

    //Read component quantization style
    private final static org.jpedal.o.a.a_2 readQuantizationStyle(final r dictionaryParser, final int QCCLength)
    {
        final org.jpedal.o.a.a_2 QCDOut = new org.jpedal.o.a.a_2();

        final byte value = dictionaryParser.b();

        q filterBitsReader = new q(value);
        QCDOut.a = filterBitsReader.a(3); // Guard bits

        QCDOut.b = filterBitsReader.a(5); // Quantization style

        QCDOut.c = false;
        int extraBits = QCCLength - 4;
        switch (QCDOut.b)
        {
            case 0:
                // No quantization
                QCDOut.c = true;
                QCDOut.d = new int[extraBits];
                QCDOut.e_3 = new int[extraBits];
                for (int pos = 0; pos < extraBits; pos++)
                {
                    filterBitsReader = new q(dictionaryParser.b());
                    QCDOut.d[pos] = filterBitsReader.a(5); // Set exponents
                    QCDOut.e_3[pos] = 0; // Set mantissa to 0
                }
                break;
            case 1:
                // Scalar derived
                final byte[] buffer = {dictionaryParser.b(), dictionaryParser.b()};
                filterBitsReader = new q(buffer);
                final int exp = filterBitsReader.a(5); // Set the exponent
                final int mnt = filterBitsReader.a(11); // Set the mantissa
                QCDOut.d = new int[]{exp};
                QCDOut.e_3 = new int[]{mnt};
                break;

            case 2:
                // Scalar expounded
                final int breaker = extraBits / 2; // two bytes per subband
                QCDOut.c = true;
                QCDOut.d = new int[breaker]; // Initialize exponent array
                QCDOut.e_3 = new int[breaker]; // Initialize mantissa array
                for (int k2 = 0; k2 < breaker; k2++)
                {

                    final byte[] valueBytes = {dictionaryParser.b(), dictionaryParser.b()};

                    filterBitsReader = new q(valueBytes);

                    QCDOut.d[k2] = filterBitsReader.a(5); // Set exponent
                    QCDOut.e_3[k2] = filterBitsReader.a(11); // Set mantissa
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
    private static final void buildTileComponent(final n commandList, final d currTile, final int tile)
    {
        final d tempCurrTile = (d) commandList.n.get(tile);

        tempCurrTile.a = tempCurrTile.a != null ? tempCurrTile.a : currTile.a;
        tempCurrTile.b = tempCurrTile.b != null ? tempCurrTile.b : currTile.b;
        tempCurrTile.c = tempCurrTile.c != null ? tempCurrTile.c : currTile.c;

        int range = tempCurrTile.a.g;

        int linitM = tempCurrTile.a.h;
        int linitN = tempCurrTile.a.i;

        for (final h comp : (List<h>) tempCurrTile.l)
        { // For each component

            // Loop through all decomposition levels
            for (int resolutionLevel = 0; resolutionLevel <= range; resolutionLevel++)
            {
                int precinctWidthExponent = 15;
                int precinctHeightExponent = 15;
                // get precinct size
                if (tempCurrTile.a.a)
                {
                    final int currentSize = tempCurrTile.a.l[resolutionLevel];
                    precinctWidthExponent = currentSize & 0x0F;
                    precinctHeightExponent = currentSize >> 4;
                }

                final int linitMLocal = resolutionLevel == 0 ? Math.min(linitM, precinctWidthExponent) : Math.min(linitM, precinctWidthExponent - 1);
                final int linitNLocal = resolutionLevel == 0 ? Math.min(linitN, precinctHeightExponent) : Math.min(linitN, precinctHeightExponent - 1);
                final j resData = new j(); // Resolution data
                int subSamplingFactor = 1 << (range - resolutionLevel);

                resData.a = (int) Math.ceil((1.0 * comp.a) / subSamplingFactor); // Resolution of current resolution level
                resData.c = (int) Math.ceil((1.0 * comp.c) / subSamplingFactor);
                resData.b = (int) Math.ceil((1.0 * comp.b) / subSamplingFactor);
                resData.d = (int) Math.ceil((1.0 * comp.d) / subSamplingFactor);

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
                comp.f.add(resData); // Add resolution
            }
        }

        createProgression(commandList, tempCurrTile, tile);

    }

    /** Creates LH, HL, and HH subbands -- the resolution level > 0 case of {@link #buildTileComponent}. */
    private static final void createDetailBands(
            final int range,
            final h comp,
            final int resolutionLevel,
            final int linitMLocal,
            final int linitNLocal,
            final j resData)
    {
        TileBand currSub;
        final int subSamplingFactor1 = 1 << (range + 1 - resolutionLevel);
        final int offsetFactor = 1 << ((range + 1 - resolutionLevel) - 1);
        currSub = new TileBand((byte) 2);
        currSub.minX = (int) Math.abs(Math.ceil((1.0 * comp.a - offsetFactor) / subSamplingFactor1));
        currSub.minY = (int) Math.abs(Math.ceil((1.0 * comp.b) / subSamplingFactor1));
        currSub.maxX = (int) Math.abs(Math.ceil((1.0 * comp.c - offsetFactor) / subSamplingFactor1));
        currSub.maxY = (int) Math.abs(Math.ceil((1.0 * comp.d) / subSamplingFactor1));
        resData.f.add(currSub);
        n.a(resData, currSub, linitMLocal, linitNLocal);

        currSub = new TileBand((byte) 1);
        currSub.minX = (int) Math.abs(Math.ceil((1.0 * comp.a) / subSamplingFactor1));
        currSub.minY = (int) Math.abs(Math.ceil((1.0 * comp.b - offsetFactor) / subSamplingFactor1));
        currSub.maxX = (int) Math.abs(Math.ceil((1.0 * comp.c) / subSamplingFactor1));
        currSub.maxY = (int) Math.abs(Math.ceil((1.0 * comp.d - offsetFactor) / subSamplingFactor1));
        resData.f.add(currSub);
        n.a(resData, currSub, linitMLocal, linitNLocal);

        currSub = new TileBand((byte) 3);
        currSub.minX = (int) Math.abs(Math.ceil((1.0 * comp.a - offsetFactor) / subSamplingFactor1));
        currSub.minY = (int) Math.abs(Math.ceil((1.0 * comp.b - offsetFactor) / subSamplingFactor1));
        currSub.maxX = (int) Math.abs(Math.ceil((1.0 * comp.c - offsetFactor) / subSamplingFactor1));
        currSub.maxY = (int) Math.abs(Math.ceil((1.0 * comp.d - offsetFactor) / subSamplingFactor1));
        resData.f.add(currSub);
        n.a(resData, currSub, linitMLocal, linitNLocal);
    }

    /** Creates the LL subband -- the resolution level 0 case of {@link #buildTileComponent}. */
    private static final void createLowpassBand(
            final int range,
            final h comp,
            final int linitMLocal,
            final int linitNLocal,
            final j resData)
    {
        final int subSamplingFactor2 = 1 << range;
        final TileBand currSub = new TileBand((byte) 0);
        currSub.minX = (int) Math.abs(Math.ceil((1.0 * comp.a) / subSamplingFactor2));
        currSub.minY = (int) Math.abs(Math.ceil((1.0 * comp.b) / subSamplingFactor2));
        currSub.maxX = (int) Math.abs(Math.ceil((1.0 * comp.c) / subSamplingFactor2));
        currSub.maxY = (int) Math.abs(Math.ceil((1.0 * comp.d) / subSamplingFactor2));
        resData.f.add(currSub);
        n.a(resData, currSub, linitMLocal, linitNLocal);
    }

    private static final void createProgression(final n commandList, final d tempCurrTile, final int tile)
    {

        switch (tempCurrTile.a.d)
        {
            case 0:
                tempCurrTile.j = new y(commandList, tile);
                break;
            case 1:
                tempCurrTile.j = new org.jpedal.o.c.f(commandList, tile);
                break;
            case 2:
                tempCurrTile.j = new org.jpedal.o.c.a.a_2(commandList, tile);
                break;
            case 3:
                tempCurrTile.j = new PrecinctPositionIterator(commandList, tile);
                break;
            case 4:
                tempCurrTile.j = new PrecinctBlockIterator(commandList, tile);
                break;
            default:
                ErrorLog.log("Unknown progression order found");
                break;
        }
    }

    /**
     * Builds the precinct partition of a resolution level.
     */
    public final static void setupPrecincts(final j tileResolution, final int decompositionLevel, final int precinctWidth, final int precinctHeight)
    {
        final PrecinctInfo info = new PrecinctInfo();
        info.precinctWidth = 1 << precinctWidth;
        info.precinctHeight = 1 << precinctHeight;
        int offset = decompositionLevel == 0 ? 0 : -1;
        info.precinctWidthInSubband = 1 << (precinctWidth + offset);
        info.precinctHeightInSubband = 1 << (precinctHeight + offset);
        info.numPrecinctsWide = (int) ((tileResolution.c > tileResolution.a) ? Math.ceil(1.0 * tileResolution.c / info.precinctWidth) - Math.floor(1.0 * tileResolution.a / info.precinctWidth) : 0);
        info.numPrecinctsHigh = (int) ((tileResolution.d > tileResolution.b) ? Math.ceil(1.0 * tileResolution.d / info.precinctHeight) - Math.floor(1.0 * tileResolution.b / info.precinctHeight) : 0);
        info.numPrecincts = info.numPrecinctsWide * info.numPrecinctsHigh;
        tileResolution.e = info;
    }

}
