/*
 * Image info for TIFF that records a list of entries and prints it from toString.
 */
package image.tiff.options;

import app.image.ImageType;
import app.tiff.ImageInfo;

import java.util.List;

public final class TiffImageInfo extends ImageInfo {

    private List entries;

    public TiffImageInfo() {
        super();
        this.type = ImageType.TIFF_IMAGE;
    }

    public final void setEntries(final List entries) {
        this.entries = entries;
    }

    @Override
    public final String toString() {
        // Throws NullPointerException until setEntries has been given a non-null list.
        return entries.toString();
    }
}
