/*
 * Names the two directions a codec can run in: compress or decompress.
 */
package app.image.codec3;

public enum CodecMode {
    COMPRESS, DECOMPRESS
}
