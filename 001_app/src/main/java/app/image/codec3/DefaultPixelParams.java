/*
 * Pixel settings fixed to decompress mode; the constructor takes bit depth first and type last and
 * passes them to the parent reordered as type, colours, bit depth, predictor.
 */
package app.image.codec3;

public final class DefaultPixelParams extends PixelParams {

    public DefaultPixelParams(final int bitDepth, final int colors, final int predictor, final int type) {
        super(type, colors, bitDepth, predictor, CodecMode.DECOMPRESS);
    }

    public DefaultPixelParams() {

    }

}
