/*
 * Checks that two words whose boxes sit side by side are merged into one block that keeps both
 * words in input order.
 */
package org.jpedal.textmerge;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class TextBlockMergerTest {

    @Test
    void wordsSideBySideAreOneBlockOfTheResults() {
        final TextBlockMerger merger = new TextBlockMerger();
        merger.mergeBlocks(new int[][]{{0, 0, 10, 10}, {12, 0, 10, 10}}, new int[]{0, 0}, new String[]{"a", "b"}, 0);
        // The first entry of getResults is itself a list of blocks.
        final List<?> blocks = (List<?>) merger.getResults().get(0);
        assertEquals(1, blocks.size());
        assertArrayEquals(new String[]{"a", "b"}, ((Segment) blocks.get(0)).getWords());
    }
}
