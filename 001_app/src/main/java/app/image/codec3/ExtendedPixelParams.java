/*
 * Pixel settings in decompress mode that add a sample count and one more integer; the no-argument
 * form keeps the parent defaults, one sample and extra 0.
 */
package app.image.codec3;

public final class ExtendedPixelParams extends PixelParams {
    private int samples = 1, extra;

    public ExtendedPixelParams(final int bitDepth, final int colors, final int predictor, final int samples, final int type,
                               final int extra) {
        super(type, colors, bitDepth, predictor, CodecMode.DECOMPRESS);
        this.samples = samples;
        this.extra = extra;
    }

    public ExtendedPixelParams() {

    }

    public final int getSamples() {
        return samples;
    }

    public final int getExtra() {
        return extra;
    }
}
