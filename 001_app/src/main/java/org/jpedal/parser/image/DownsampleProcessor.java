package org.jpedal.parser.image;

import org.jpedal.codec.FontResources;
import org.jpedal.codec.FontSource;
import org.jpedal.model.ObjectCache;
import org.jpedal.pdf.PageOffsets;
import org.jpedal.store.DecodeObserver;

/**
 * Draws images no larger than twice the size they cover on the page at the current scaling, when
 * downsampling is on.
 */
public class DownsampleProcessor extends ImageProcessor {

    public DownsampleProcessor(final int imageCount, final FontSource fontSource, final DecodeObserver decodeObserver,
                               final FontResources fontResources, final ObjectCache objectCache,
                               final PageOffsets pageOffsets, final String lastImageName) {
        super(imageCount, fontSource, decodeObserver, fontResources, objectCache, pageOffsets, lastImageName);
    }

    /**
     * Lets the decoder size images against the page scaling, but only after setDownsample(true);
     * without that, images keep their full decoded size.
     */
    @Override
    boolean canDownsample() {
        return true;
    }
}
