package app.image.codec2;

/**
 * Values of the HEVC decoder configuration record (hvcC), read back from the sequence parameter
 * set.
 */
final class HevcParams {
    /**
     * Each field holds one hvcC value widened to an int; nothing here checks that a value fits its
     * field width.
     */
    int configVersion;
    int profileSpace;
    int tierFlag;
    int profileIdc;
    /**
     * The 32 profile compatibility flags fill the whole int, so a set top flag makes it negative.
     */
    int compatFlags;
    final byte[] constraintBytes = new byte[48];
    int levelIdc;
    int chromaFormat;
    int bitDepthLuma;
    int bitDepthChroma;
    int avgFrameRate;
    int constantFrameRate;
    int minSpatialSegmentationIdc;
    int parallelismType;
    int numTemporalLayers;
    int temporalIdNested;
}
