package org.jpedal.color;

/**
 * A PDF function (types 0, 2, 3 and 4): maps input values to output values, as a tint transform
 * maps tints to the alternate colour space or a shading maps its parameter to colours.
 */
public interface ColorMapping {

    /**
     * Returns the output values; their count need not match the input count.
     */
    float[] map(float[] values);
}
