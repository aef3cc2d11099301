/*
 * The two compression choices an encoder setting can name: lossless or lossy.
 */
package app.image.codec4;

public enum CompressionMode {
    LOSSLESS,
    LOSSY
}
