package app.image.decode;

/**
 * Rectangular region within an Image.
 *
 */
public final class Region {

	/** Starting X point of region */
	public int x;

	/** Starting Y point of region */
	public int y;

	/** Width of region */
	public int width;

	/** Height of region */
	public int height;

	/**
	 * Method to represent a string version of this object.
	 * 
	 * @return string version of object.
	 */
	@Override
	public final String toString() {
		// Space-separated values with no validation, e.g. "0 0 640 480".
		return x + " " + y + " " + width + " " + height;
	}
}
