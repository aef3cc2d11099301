/*
 * Another field-free settings type that keeps the default decompress mode.
 */
package app.image.codec3;

public final class RawParams extends CodecParams {

}
