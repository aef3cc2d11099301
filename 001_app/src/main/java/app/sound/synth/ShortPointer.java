package app.sound.synth;

/**
 * Read cursor over 16-bit samples, as the encoder's prediction and search code passes it.
 */
class ShortPointer extends BlockReader implements SamplePointer {

    ShortPointer(final short[] data, final int position) {
        super(data, position);
    }

    @Override
    public final short getRel(final int relative) {
        return get(relative);
    }
}
