/*
 * Adds nothing to the base settings, so an instance starts in decompress mode.
 */
package app.image.codec3;

public final class EmptyParams extends CodecParams {

}
