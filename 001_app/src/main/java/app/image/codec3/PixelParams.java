/*
 * Abstract settings for pixel-level codecs: type, colour count, bit depth and predictor,
 * defaulting to 1, 1, 8 and 1 with decompress mode when built without arguments.
 */
package app.image.codec3;

public abstract class PixelParams extends CodecParams {
    private int type = 1;
    private int colors = 1;
    private int bitDepth = 8;
    private int predictor = 1;

    public PixelParams() {

    }

    /**
     * Argument order is type, colours, bit depth, predictor, then mode, which differs from the
     * subclasses' own constructors.
     */
    public PixelParams(final int type, final int colors, final int bitDepth, final int predictor, final CodecMode mode) {
        super(mode);

        this.type = type;
        this.colors = colors;
        this.bitDepth = bitDepth;
        this.predictor = predictor;
    }

    public final int getType() {
        return type;
    }

    public final int getBitDepth() {
        return bitDepth;
    }

    public final int getColors() {
        return colors;
    }

    public final int getPredictor() {
        return predictor;
    }
}
