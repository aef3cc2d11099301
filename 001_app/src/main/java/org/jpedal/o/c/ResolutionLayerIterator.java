/*
 * Lists all of a tile's JPEG 2000 packets once, at construction, and then hands them out one at a
 * time through nextBlockSet.
 */
package org.jpedal.o.c;

import app.jpeg2000.block.BlockIterator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jpedal.decode.LiteralStringParser;
import org.jpedal.decode.ObjectReader;
import org.jpedal.decode.LayerResolutionIterator;
import org.jpedal.util.Tile;

/**
 * JPEG 2000 packets of a tile in resolution, layer, component, precinct order (RLCP).
 */
public final class ResolutionLayerIterator implements BlockIterator {

    private final Iterator packets;

    public ResolutionLayerIterator(final ObjectReader reader, final int tileIndex) {
        final Tile tile = (Tile) reader.objectCache.get(tileIndex);
        final List list = new ArrayList();
        // Resolution is the outer loop and layer the inner, so every layer of a level comes before
        // the next level; with maxLevel 1 and depth 2 the calls run (0,0), (0,1), (1,0), (1,1),
        // since maxLevel is inclusive and depth exclusive.
        for (int level = 0; level <= tile.header.maxLevel; level++) {
            for (int layer = 0; layer < tile.header.depth; layer++) {
                LayerResolutionIterator.addPackets(list, tile, level, layer);
            }
        }
        packets = list.iterator();
    }

    @Override
    public LiteralStringParser nextBlockSet() {
        // Returns null once every packet has been handed out.
        return packets.hasNext() ? (LiteralStringParser) packets.next() : null;
    }
}
