/*
 * Marker settings type with no fields of its own, so it starts in the inherited decompress mode.
 */
package app.image.codec3;

public final class DefaultParams extends CodecParams {

}
