/*
 * Image info tagged as a PNG image that can carry an optional TIFF-structured Exif block; toString
 * writes the inherited properties as JSON through addProperties and adds an "Exif" string only
 * once metadata has been set.
 */
package image.compression;

import app.image.ImageType;
import app.tiff.ImageInfo;
import app.tiff.TiffFile;
import org.jpedal.p.wavelet.json.JsonBuilder;

public final class ExifMetadata extends ImageInfo {

    private TiffFile metadata;

    public ExifMetadata() {
        this.type = ImageType.PNG_IMAGE;
    }

    public final void setMetadata(TiffFile metadata) {
        this.metadata = metadata;
    }

    @Override
    public final String toString() {

        final JsonBuilder builder = new JsonBuilder();
        addProperties(builder);

        if (this.metadata != null) {
            builder.putString("Exif", this.metadata.toString());
        }

        return builder.toString();
    }
}
