package org.jpedal.inspector;

/**
 * What a node of the objects tree shows: its label, and the object reference it stands for
 * (null when the node is not an object).
 */
final class TreeItem {

    final String label;
    final String ref;

    TreeItem(final String label, final String ref) {
        this.label = label;
        this.ref = ref;
    }

    /**
     * A tree draws a node by this text, so only the label shows.
     */
    @Override
    public String toString() {
        return label;
    }
}
