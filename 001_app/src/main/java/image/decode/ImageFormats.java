/*
 * Keeps fixed tables of image file extensions and uses them to answer three things: whether an
 * extension is supported, which ImageFormat an extension belongs to, and which codec object to
 * build for an ImageFormat. isSupportedExtension walks supportedExtensions and ignores case.
 * formatForExtension lowercases its input and walks formatTable, whose rows carry the ImageFormat
 * in slot 0. Both tables are built once, when the class is initialised.
 */
package image.decode;

import app.image.Encoder;
import app.image.ImageType;
import image.avif.AvifDecoder;
import bmp.writer.BmpWriter;
import app.image.format.ImageFormat;
import app.image.format.option.EncoderParams;
import app.image.gif.GifWriter;
import heif.writer.HeifImageWriter;
import image.jpeg.JpegDecoder;
import app.color.palette.JpegWriter;
import app.pdf.PdfImageWriter;
import image.png.PngDecoder2;
import app.tiff.codec.TiffEncoder;
import image.tiff.options.TiffOptions;
import image.webp.WebpDecoder;

/**
 * internal convenience class containing static image format information.
 */
public final class ImageFormats {

    /**
     * Each inner array groups the extensions of one format, for example {"tif", "tiff"};
     * getSupportedExtensions hands this array out and isSupportedExtension searches it.
     */
    private static final String[][] supportedExtensions;

    static {
        final String[][] readFormats, writeFormats;
        boolean isCommercial = ImageFormats.class.getResource("/com/idrsolutions/image/JDeli.class") != null;

        if (isCommercial) {

            readFormats = new String[][]{{"avif"}, {"bmp"}, {"dcm"}, {"emf"}, {"gif"}, {"heic", "heif"}, {"jpx", "jp2"}, {"jpeg", "jpg"}, {"jxl"}, {"png"}, {"psd"}, {"sgi", "rgb"}, {"tif", "tiff"}, {"webp"}, {"wmf"}};
            writeFormats = new String[][]{{"bmp"}, {"gif"}, {"heic", "heif"}, {"jpx", "jp2"}, {"jpeg", "jpg"}, {"png"}, {"tif", "tiff"}, {"webp"}};

        } else {

            readFormats = new String[][]{{"bmp"}, {"gif"}, {"jpx", "jp2"}, {"jpeg", "jpg"}, {"png"}, {"tif", "tiff"}};
            writeFormats = new String[][]{{"bmp"}, {"gif"}, {"jpx", "jp2"}, {"jpeg", "jpg"}, {"png"}, {"tif", "tiff"}};
        }

        // This assignment follows the if/else, so the ten groups are the same whichever branch
        // ran.
        supportedExtensions = new String[][]{
                {"avif"},
                {"bmp"},
                {"gif"},
                {"heic", "heif"},
                {"jpeg", "jpg"},
                {"jpx", "jp2"},
                {"pdf"},
                {"png"},
                {"tif", "tiff"},
                {"webp"}
        };

        final Object[][] imageTypeTable = new Object[][]{
            {ImageType.AVIF_IMAGE, "avif"},
            {ImageType.BMP_IMAGE, "bmp"},
            {ImageType.DICOM_IMAGE, "dcm"},
            {ImageType.EMF_IMAGE, "emf"},
            {ImageType.GIF_IMAGE, "gif"},
            {ImageType.ANIMATED_GIF, "gif"},
            {ImageType.HEIC_IMAGE, "heic"},
            {ImageType.HEIC_MULTI_FRAME_IMAGE, "heif"},
            {ImageType.JPEG_IMAGE, "jpeg", "jpg"},
            {ImageType.JPEG2000_IMAGE, "jpx", "jp2"},
            {ImageType.JPEG_XL_IMAGE, "jxl"},
            {ImageType.PNG_IMAGE, "png"},
            {ImageType.PSD_IMAGE, "psd"},
            {ImageType.SGI_IMAGE, "sgi", "rgb"},
            {ImageType.TIFF_IMAGE, "tif", "tiff"},
            {ImageType.WEBP_IMAGE, "webp"},
            {ImageType.WMF_IMAGE, "wmf"},
        };
    }

    /**
     * Slot 0 of each row is the ImageFormat and the other slots are its lower-case extensions;
     * formatForExtension relies on this layout and on the lower case.
     */
    private static final Object[][] formatTable = new Object[][]{
        {ImageFormat.AVIF, "avif"},
        {ImageFormat.BMP, "bmp"},
        {ImageFormat.GIF, "gif"},
        {ImageFormat.HEIC, "heic", "heif"},
        {ImageFormat.JPEG, "jpeg", "jpg"},
        {ImageFormat.JPEG2000, "jpx", "jp2"},
        {ImageFormat.PDF, "pdf"},
        {ImageFormat.PNG, "png"},
        {ImageFormat.TIFF, "tif", "tiff"},
        {ImageFormat.WEBP, "webp"}
    };

    private ImageFormats() {}

    /**
     * Maps each of the ten ImageFormat constants handled below to a new codec object built with
     * params. A null format makes the switch throw NullPointerException.
     */
    public static Encoder createDecoder(final ImageFormat format, final EncoderParams params) {
        switch (format) {
            case AVIF:
                return new AvifDecoder(params);
            case BMP:
                return new BmpWriter(params);
            case GIF:
                return new GifWriter(params);
            case HEIC:
                return new HeifImageWriter(params);
            case JPEG:
                return new JpegDecoder(params);
            case JPEG2000:
                return new JpegWriter(params);
            case PDF:
                return new PdfImageWriter(params);
            case PNG:
                return new PngDecoder2(params);
            case TIFF:
                // TIFF needs params to be a TiffOptions; any other type makes this cast throw
                // ClassCastException.
                return new TiffEncoder((TiffOptions) params);
            case WEBP:
                return new WebpDecoder(params);
            default:
                // Reached for any ImageFormat constant that has no case above.
                throw new IncompatibleClassChangeError();
        }
    }

    /**
     * Returns the supported image extensions, grouped per format.
     *
     * @return the array of supported extensions
     */
    @SuppressWarnings("PMD")
    public static String[][] getSupportedExtensions() {
        // Returns the stored array itself, so a caller that changes it also changes what
        // isSupportedExtension accepts.
        return ImageFormats.supportedExtensions;
    }

    public static boolean isSupportedExtension(final String extensionToTest) {
        if (extensionToTest == null || extensionToTest.isEmpty()) {
            return false;
        }

        for (final String[] extension : ImageFormats.supportedExtensions) {
            for (final String st : extension) {
                // The match ignores case, so "JPG" and "jpg" both return true. Null or empty input
                // returns false before the loop.
                if (st.equalsIgnoreCase(extensionToTest)) {
                    return true;
                }
            }
        }

        return false;
    }

    public static ImageFormat formatForExtension(final String extensionToTest) {
        if (extensionToTest == null || extensionToTest.isEmpty()) {
            return null;
        }

        // Lowercasing lets "TIFF" match the lower-case "tiff" in formatTable.
        final String testStrLower = extensionToTest.toLowerCase();
        for (final Object[] entry : formatTable) {
            for (final Object ext : entry) {
                // The loop also visits entry[0], an ImageFormat. An enum never equals a String, so
                // only the extension slots can match; for example, "jp2" matches the JPEG2000 row.
                if (ext.equals(testStrLower)) {
                    return (ImageFormat) entry[0];
                }
            }
        }

        // Unknown extensions give null, as do null or empty input, so callers must check the
        // result.
        return null;
    }

}
