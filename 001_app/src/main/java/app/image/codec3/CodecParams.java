/*
 * Base settings object for codecs that holds only the run direction, which is decompression unless
 * a subclass constructor passes another mode.
 */
package app.image.codec3;

public abstract class CodecParams {
    protected CodecMode mode = CodecMode.DECOMPRESS;

    public CodecParams() {

    }

    public CodecParams(final CodecMode mode) {
        this.mode = mode;
    }

    public final CodecMode getMode() {
        return mode;
    }
}
