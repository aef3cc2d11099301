/*
 * Reports that downsampling is not possible; everything else, including each constructor argument,
 * goes unchanged to ImageProcessor, so this class differs from its parent only in canDownsample.
 */
package org.jpedal.parser.image;

import org.jpedal.codec.FontResources;
import org.jpedal.codec.FontSource;
import org.jpedal.model.ObjectCache;
import org.jpedal.pdf.PageOffsets;
import org.jpedal.store.DecodeObserver;

/**
 * Draws images at their full resolution.
 */
public class StandardImageProcessor extends ImageProcessor {

    public StandardImageProcessor(final int imageCount, final FontSource fontSource, final DecodeObserver decodeObserver,
                                  final FontResources fontResources, final ObjectCache objectCache,
                                  final PageOffsets pageOffsets, final String lastImageName) {
        super(imageCount, fontSource, decodeObserver, fontResources, objectCache, pageOffsets, lastImageName);
    }

    /**
     * Always false, whatever the image or its size.
     */
    @Override
    boolean canDownsample() {
        return false;
    }
}
