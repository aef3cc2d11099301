/*
 * Per-block quantizer hook: reads a block and writes its results into a dequant record.
 */
package app.sound.synth;

interface Callback {

    void call(Block block, Dequant dequant);

}
