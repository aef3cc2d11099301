/*
 * Looks tag constants up by numeric id. After all constants exist, the static block puts each one
 * into tagsById, and fromId reads that map. Ids missing from the map fall back to the constant
 * with id -1.
 */
package app.tiff.exif;

import java.util.HashMap;

/**
 * TIFF and GPS tags with their numeric ids.
 */
public enum TiffTag {
    GPSVersionID(0),
    GPSLatitudeRef(1),
    GPSLatitude(2),
    GPSLongitudeRef(3),
    GPSLongitude(4),
    GPSAltitudeRef(5),
    GPSAltitude(6),
    GPSTimeStamp(7),
    GPSSatellites(8),
    GPSStatus(9),
    GPSMeasureMode(10),
    GPSDOP(11),
    GPSSpeedRef(12),
    GPSSpeed(13),
    GPSTrackRef(14),
    GPSTrack(15),
    GPSImgDirectionRef(16),
    GPSImgDirection(17),
    GPSMapDatum(18),
    GPSDestLatitudeRef(19),
    GPSDestLatitude(20),
    GPSDestLongitudeRef(21),
    GPSDestLongitude(22),
    GPSDestBearingRef(23),
    GPSDestBearing(24),
    GPSDestDistanceRef(25),
    GPSDestDistance(26),
    GPSProcessingMethod(27),
    GPSAreaInformation(28),
    GPSDateStamp(29),
    GPSDifferential(30),
    ImageWidth(256),
    ImageHeight(257),
    BitsPerSample(258),
    Compression(259),
    PhotometricInterpolation(262),
    FillOrder(266),
    Make(271),
    Model(272),
    StripOffsets(273),
    Orientation(274),
    SamplesPerPixel(277),
    RowsPerStrip(278),
    StripByteCounts(279),
    Xresolution(282),
    Yresolution(283),
    PlanarConfiguration(284),
    T4Options(292),
    T6Options(293),
    ResolutionUnit(296),
    DATETIME(306),
    Predictor(317),
    ColorMap(320),
    TileWidth(322),
    TileLength(323),
    TIleOffsets(324),
    TIleByteCounts(325),
    SampleFormat(339),
    JPEGTables(347),
    JPEGProc(512),
    JPEGInterchangeFormat(513),
    JPEGInterchangeFormatLength(514),
    JPEGRestartInterval(515),
    JPEGQTables(519),
    JPEGDCTables(520),
    JPEGACTables(521),
    XMP(700),
    ICC(34675),
    GPS(34853),
    JDELI_UNSUPPORTED(-1);

    /**
     * Returns a separate array, so callers may modify it without touching the constants' order
     * elsewhere.
     */
    public static TiffTag[] copyValues() {
        return values().clone();
    }

    public final int tagId;

    /**
     * Keys are boxed ids; the map is filled once at class load and only read afterwards.
     */
    private static final HashMap tagsById;

    static {
        // Runs after every constant is constructed, so the constructor must not use the map; all
        // ids differ, so no entry overwrites another.
        tagsById = new HashMap();
        final TiffTag[] tags;
        final int count = (tags = copyValues()).length;

        for (int index = 0; index < count; ++index) {
            final TiffTag tagDescription = tags[index];
            tagsById.put(tagDescription.tagId, tagDescription);
        }
    }

    TiffTag(final int id) {

        this.tagId = id;
    }

    /**
     * Unknown ids such as 9999 give the -1 constant, never null; fromId(-1) returns that same
     * constant.
     */
    public static TiffTag fromId(final int id) {
        final TiffTag type = (TiffTag) tagsById.get(id);
        return type == null ? JDELI_UNSUPPORTED : type;
    }

}
