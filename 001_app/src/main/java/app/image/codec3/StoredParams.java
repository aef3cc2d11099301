/*
 * Field-free settings type; instances start in decompress mode like the base.
 */
package app.image.codec3;

public final class StoredParams extends CodecParams {

}
