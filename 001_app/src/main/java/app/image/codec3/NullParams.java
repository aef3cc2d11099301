/*
 * Settings type with no fields of its own, beginning in decompress mode.
 */
package app.image.codec3;

public final class NullParams extends CodecParams {

}
