package lib.pdf.core.image.tiles;

/**
 * Held by ObjectReader for JPEG 2000 tile decoding. The first commit reads no member of it, so
 * it has none.
 */
public final class TileDecoder {
}
