/*
 * Describes a JPEG image as an ImageInfo of type JPEG_IMAGE with optional EXIF data, and renders
 * it as JSON from the inherited properties plus the EXIF text.
 */
package app.jpeg.meta;

import app.image.ImageType;
import app.tiff.ImageInfo;
import app.tiff.TiffFile;
import org.jpedal.p.wavelet.json.JsonBuilder;

public final class JpegMetadata extends ImageInfo {

    private TiffFile exifData;

    public JpegMetadata() {

        type = ImageType.JPEG_IMAGE;
    }

    public final void setExif(TiffFile exifData) {

        this.exifData = exifData;
    }

    @Override
    public final String toString() {

        JsonBuilder json = new JsonBuilder();
        addProperties(json);

        // The "Exif" key is left out when setExif was never called or was given null.
        if (exifData != null) {
            json.putString("Exif", exifData.toString());
        }

        return json.toString();
    }
}
