package app.image.decode;

/**
 * Object to store a Huffman Node
 *
 */
public final class HuffmanNode {

	/**
	 * the two children of this Node, may be null for leaf Nodes
	 */
	public final HuffmanNode[] children = new HuffmanNode[2];

	/**
	 * flag to indicate that we reached a leaf node.
	 */
	public boolean leaf;

	/**
	 * the decoded symbol of a leaf Node
	 */
	public int value;

	/** cached 9-bit lookup table, built on first use */
	int[] table;

	/**
	 * creates an empty internal Huffman Node
	 */
	public HuffmanNode() {
	}

	/**
	 * creates a leaf HuffmanNode with the given value
	 * 
	 * @param value
	 *            the value
	 */
	public HuffmanNode(final int value) {
		// A leaf ends every tree walk in ScanDecoder, so its children stay null.
		this.value = value;
		this.leaf = true;
	}
}
