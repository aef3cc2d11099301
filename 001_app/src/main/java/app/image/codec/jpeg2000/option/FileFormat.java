package app.image.codec.jpeg2000.option;

/** What the JPEG 2000 writer produces: a JP2 file (boxes around the codestream) or the bare J2K codestream. */
public enum FileFormat {
    JP2, J2K
}
