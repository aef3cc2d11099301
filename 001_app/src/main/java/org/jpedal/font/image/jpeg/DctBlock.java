package org.jpedal.font.image.jpeg;

import app.image.decode.HuffmanNode;

/**
 * The DCT state of one JPEG component: its coefficient blocks, quantisation table, Huffman tables,
 * sampling factors and decoded samples.
 */
public final class DctBlock {

    /** component id of the frame header */
    public int id;

    /** horizontal and vertical sampling factors */
    public int hSamples, vSamples;

    /** blocks per line and per column of the component (without MCU padding) */
    public int blocksPerLine, blocksPerColumn;

    /** coefficients in natural order; the block at (row, col) starts at 64 * ((blocksPerLine + 1) * row + col) */
    public short[] data;

    /** quantisation table in natural order */
    public int[] quant;

    /** one block of coefficients, dequantised and transformed in place */
    public final int[] intData = new int[64];

    /** decoded samples, 64 per block at the block's offset in data */
    public byte[] output;

    /** DC predictor */
    public int dcPredictor;

    /** selected quantisation table */
    public int quantTable;

    /** Huffman tables selected by the scan */
    public HuffmanNode acTable, dcTable;
}
