/*
 * Lists the compression modes that CompressionSelector can report.
 */
package image.compression;

public enum CompressionType {

    NONE, QUANTISED8BIT, ZLIB_BETTER_COMPRESSION, ZLIB_BETTER_SPEED
    
}
