package app.sound.synth;

/**
 * Source side of one block.
 */
final class BlockInput {

    /**
     * This is the step in samples from one source row to the next.
     */
    int srcStride;
}
