/*
 * Describes an image through its ImageType, which starts as UNSUPPORTED_IMAGE. toString renders
 * JSON filled by addProperties, and equals compares only type. hashCode mixes constants with type,
 * so equal objects share a hash.
 */
package app.tiff;

import app.image.ImageType;
import org.jpedal.p.wavelet.json.JsonBuilder;

import java.util.Objects;

public class ImageInfo {

    protected ImageType type;

    public ImageInfo() {
        this.type = ImageType.UNSUPPORTED_IMAGE;
    }

    @Override
    public String toString() {
        final JsonBuilder json = new JsonBuilder();
        this.addProperties(json);
        return json.toString();
    }

    /**
     * Writes fixed zero sizes and false flags; being final, subclasses cannot change what toString
     * reports here.
     */
    protected final void addProperties(final JsonBuilder json) {
        json.putInt("width", 0);
        json.putInt("height", 0);
        json.putBoolean("isReadable", false);
        json.putBoolean("isWritable", false);
    }

    @Override
    public boolean equals(final Object another) {
        if (this == another) {
            return true;
        } else if (!(another instanceof ImageInfo)) {
            return false;
        } else {
            final ImageInfo i = (ImageInfo) another;
            return this.type == i.type;
        }
    }

    @Override
    public int hashCode() {
        return Objects.hash(false, false, 0, 0, this.type);
    }
}
