/*
 * Reports which compression type to use: ZLIB_BETTER_COMPRESSION by default, or ZLIB_BETTER_SPEED
 * whenever the system property ALWAYS_USE_ZLIB_SPEED is exactly "true", which is read once at
 * class load.
 */
package image.compression;

import app.image.format.option.EncoderParams;

public final class CompressionSelector implements EncoderParams {

    private CompressionType compressionType = CompressionType.ZLIB_BETTER_COMPRESSION;
    private static final boolean alwaysUseZlibSpeed = "true".equals(System.getProperty("ALWAYS_USE_ZLIB_SPEED"));

    /**
     * @return the compressionType
     */
    public final CompressionType getCompressionType() {
        if (alwaysUseZlibSpeed)
            return CompressionType.ZLIB_BETTER_SPEED;
        return compressionType;
    }
}
