/*
 * Builds the whole packet list of one tile when constructed and then hands it out one packet at a
 * time. The constructor looks the tile up in the reader's object cache and walks quality layers
 * outermost, resolution levels inside them. For each layer and level, addPackets goes component by
 * component and adds one packet per precinct. nextBlockSet returns the packets in that order.
 */
package org.jpedal.decode;

import app.jpeg2000.block.BlockIterator;
import app.jpeg2000.block.CodeBlock;
import app.jpeg2000.block.TileBand;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jpedal.util.Tile;
import org.jpedal.util.TileComponent;
import org.jpedal.util.TileGrid;

/**
 * JPEG 2000 packets of a tile in layer, resolution, component, precinct order (LRCP).
 */
public final class LayerResolutionIterator implements BlockIterator {

    private final Iterator packets;

    public LayerResolutionIterator(final ObjectReader reader, final int tileIndex) {
        final Tile tile = (Tile) reader.objectCache.get(tileIndex);
        final List list = new ArrayList();
        // Levels run from 0 to maxLevel inclusive, because n decomposition levels give n+1
        // resolution levels. For example, depth 2, maxLevel 1 and 3 components that each have both
        // levels and one precinct give 2*2*3 = 12 packets.
        for (int layer = 0; layer < tile.header.depth; layer++) {
            for (int level = 0; level <= tile.header.maxLevel; level++) {
                addPackets(list, tile, level, layer);
            }
        }
        packets = list.iterator();
    }

    /**
     * adds the packets of one resolution level and layer of every component, component by
     * component
     */
    public static void addPackets(final List list, final Tile tile, final int level, final int layer) {
        for (final Object component : tile.components) {
            final List levels = ((TileComponent) component).entries;
            // A component with no entry for this level adds no packets here instead of failing on
            // the list.
            if (level < levels.size()) {
                final TileGrid grid = (TileGrid) levels.get(level);
                for (int p = 0; p < grid.layout.numPrecincts; p++) {
                    final LiteralStringParser packet = new LiteralStringParser();
                    packet.index = layer;
                    for (final Object band : grid.bands) {
                        for (final Object block : ((TileBand) band).blocks) {
                            if (((CodeBlock) block).precinctNumber == p) {
                                packet.blocks.add(block);
                            }
                        }
                    }
                    // The packet is added even when no code block carries this precinct number, so
                    // an empty precinct still takes its place in the order.
                    list.add(packet);
                }
            }
        }
    }

    @Override
    public LiteralStringParser nextBlockSet() {
        // Returns null once every packet has been handed out.
        return packets.hasNext() ? (LiteralStringParser) packets.next() : null;
    }
}
