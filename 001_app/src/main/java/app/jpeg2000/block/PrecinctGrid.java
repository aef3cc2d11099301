package app.jpeg2000.block;

/**
 * Bounds computed for each entry traversed by a PrecinctBlockIterator
 */
final class PrecinctGrid {

    /**
     * There is one entry per precinct index, in the order of resolution.components.
     */
    LayerBounds[] precincts;
}
