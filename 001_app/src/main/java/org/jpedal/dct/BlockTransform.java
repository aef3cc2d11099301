package org.jpedal.dct;

import app.sound.synth.BlockReader;
import app.sound.synth.BlockWriter;

/**
 * Block-level callback used by the DCT pipeline.
 */
public interface BlockTransform {

    /**
     * Transform one block read through {@code reader} into {@code writer}.
     */
    void call(BlockReader reader, BlockWriter writer, int length);
}
