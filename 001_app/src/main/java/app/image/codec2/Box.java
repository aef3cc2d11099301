/*
 * A box with a header and an ordered list of child boxes. write reserves the header, writes each
 * child in insertion order, then lets the header go back and fill in the size.
 */
package app.image.codec2;

import image.decode.ByteStore;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

// An ISO Base Media File Format (ISOBMFF) box
class Box {
	BoxHeader header;
	List children = new ArrayList();

	void clearFlags() {
		header.version = 0;
	}

	final int addChild(final Box child) {
		// Returns the new child's position in the list, so the first child added gets 0.
		children.add(child);
		return children.size() - 1;
	}

	final void writeChildren(final ByteStore out) {
		final Iterator itr = children.iterator();
		while (itr.hasNext()) {
			final Box child = (Box) itr.next();
			// Each child's header version is zeroed just before it is written, so a version set
			// earlier does not reach the output; every child must have a header.
			child.clearFlags();
			child.write(out);
		}
	}

	void write(final ByteStore out) {
		final int start = header.beginBox(out);
		writeChildren(out);
		header.endBox(out, start);
	}

}
