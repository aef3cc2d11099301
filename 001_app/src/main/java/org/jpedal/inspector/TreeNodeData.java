/*
 * Wraps one tree value together with an ordered list of child TreeNodeData. addItem wraps a raw
 * value as a new child, addChild appends an existing node, and toString shows the wrapped value.
 */
package org.jpedal.inspector;

import java.util.ArrayList;

final class TreeNodeData {
	
	final Object item;
	
	final ArrayList children;

	/** construct data storage class */
	TreeNodeData(final Object nodeData) {
		
		item = nodeData;
		children = new ArrayList();
	}

	final TreeNodeData addItem(final Object child) {
		
		final TreeNodeData data = new TreeNodeData(child);
		children.add(data);
		
		return data;
	}
	
	final TreeNodeData addChild(final TreeNodeData node) {
		
		children.add(node);
		return node;
	}

	@Override
	public final String toString() {
		return item.toString();
	}
}
