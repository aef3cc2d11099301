package org.jpedal.inspector;

import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Adds a node's children to the objects tree only when it is expanded, and puts a placeholder
 * back when it is collapsed.
 */
final class ExpandListener implements TreeWillExpandListener {

    private final ObjectTreeModel model;

    ExpandListener(final ObjectTreeFrame frame, final ObjectTreeModel model) {
        this.model = model;
    }

    @Override
    public void treeWillExpand(final TreeExpansionEvent event) {
        // Children are built only on expansion, so unexpanded nodes hold only a placeholder.
        ObjectTreeFrame.refreshChildren((DefaultMutableTreeNode) event.getPath().getLastPathComponent(), model);
    }

    @Override
    public void treeWillCollapse(final TreeExpansionEvent event) {
        // Collapsing puts the placeholder back, so the next expansion rebuilds the children fresh.
        ObjectTreeFrame.showPlaceholder((DefaultMutableTreeNode) event.getPath().getLastPathComponent(), model);
    }
}
