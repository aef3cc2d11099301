/*
 * Table model that starts with no rows, whatever rowCount is passed, and refuses edits to every
 * cell in it.
 */
package org.jpedal.inspector;

import javax.swing.table.DefaultTableModel;

final class TableEntryModel extends DefaultTableModel {

    TableEntryModel(final XRefTableViewer owner, final Object[] columnNames, int rowCount) {
        super(columnNames, 0);
    }

    @Override
    public final boolean isCellEditable(final int row, final int column) {
        return false;
    }
}
