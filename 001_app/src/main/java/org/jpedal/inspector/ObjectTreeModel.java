/*
 * Tree model that decides leaf status from each node's TreeNodeData, so a node counts as a leaf
 * exactly when its children list is empty, whatever the Swing node holds.
 */
package org.jpedal.inspector;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

final class ObjectTreeModel extends DefaultTreeModel {
	
	ObjectTreeModel(final TreeNode root) {
		
		super(root);
	}

	@Override
	public final boolean isLeaf(final Object node) {

		final DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode)node;
		final TreeNodeData data = (TreeNodeData) treeNode.getUserObject();
		return data.children.isEmpty();
	}

}
