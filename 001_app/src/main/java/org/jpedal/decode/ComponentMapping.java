package org.jpedal.decode;

/**
 * JP2 component mapping (cmap box): per channel the component, the mapping type and the palette
 * column.
 */
public final class ComponentMapping {

    public int[] component;
    /**
     * Type 0 uses the component directly; type 1 maps it through the palette column.
     */
    public int[] mappingType;
    public int[] paletteColumn;
}
