package org.jpedal.codec;

import java.util.ArrayList;
import java.util.List;

import org.jpedal.pdf.objects.PdfObject;

/**
 * The files embedded in a document: the file specifications of its /Names /EmbeddedFiles tree.
 */
public final class EmbeddedFiles {

    private static final int NAMES = 826094945;
    private static final int KIDS = 456733763;

    /** the deepest name tree followed */
    private static final int MAX_DEPTH = 32;

    private final Object[] files;

    EmbeddedFiles(final PdfObject tree) {
        final List<Object> found = new ArrayList<>();
        collect(tree, found, 0);
        // The files keep the order they have in the tree: a node's own /Names first, then its
        // kids.
        files = found.toArray();
    }

    /** the values of the tree's leaves: every second entry of each /Names array */
    private static void collect(final PdfObject node, final List<Object> found, final int depth) {
        // The depth cap stops a tree that is very deep or loops back on itself. Nodes beyond it
        // are skipped without notice.
        if (node == null || depth > MAX_DEPTH) {
            return;
        }
        final Object[] names = node.getObjectArray(NAMES);
        if (names != null) {
            // /Names alternates key and value, so starting at 1 takes only the values. A last key
            // with no value is skipped.
            for (int i = 1; i < names.length; i += 2) {
                found.add(names[i]);
            }
        }
        final Object[] kids = node.getObjectArray(KIDS);
        if (kids != null) {
            for (final Object kid : kids) {
                // Kids that are not objects are skipped.
                if (kid instanceof PdfObject) {
                    collect((PdfObject) kid, found, depth + 1);
                }
            }
        }
    }

    public Object[] getFiles() {
        return files;
    }
}
