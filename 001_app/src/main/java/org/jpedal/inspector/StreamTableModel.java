/*
 * Table model that starts with no rows, whatever rowCount is passed, and refuses edits to every
 * cell.
 */
package org.jpedal.inspector;

import javax.swing.table.DefaultTableModel;

final class StreamTableModel extends DefaultTableModel {

    StreamTableModel(final XRefStreamViewer owner, final Object[] objects, int rowCount) {
        super(objects, 0);
    }

    @Override
    public final boolean isCellEditable(int row, int col) {
        return false;
    }
}
