/*
 * Accepts a drop that carries a file list and opens the first file in place of the viewer's
 * current document. It then resets the inspector's state: it enables the xref streams menu item
 * according to the new reader, clears the page field, sets the shared page counter to 1 and runs
 * the display refresh callback. Any failure is logged and the drop is refused.
 */
package org.jpedal.inspector;

import java.awt.datatransfer.DataFlavor;
import java.io.File;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.TransferHandler;

import org.jpedal.PageViewer;
import org.jpedal.utils.ErrorLog;

/**
 * Opens a file dropped on the main window, as File > Open does.
 */
final class DropFileHandler extends TransferHandler {

    private final PageViewer viewer;
    private final JMenuItem xrefStreamsItem;
    private final JTextField pageField;
    /**
     * One-element array shared with the caller, so writing index 0 here changes the caller's
     * current page.
     */
    private final int[] currentPage;
    private final Runnable updateDisplay;

    DropFileHandler(final Inspector inspector, final PageViewer viewer, final JMenuItem xrefStreamsItem, final JTextField pageField,
                    final int[] currentPage, final Runnable updateDisplay) {
        this.viewer = viewer;
        this.xrefStreamsItem = xrefStreamsItem;
        this.pageField = pageField;
        this.currentPage = currentPage;
        this.updateDisplay = updateDisplay;
    }

    @Override
    public boolean canImport(final TransferSupport support) {
        return support.isDataFlavorSupported(DataFlavor.javaFileListFlavor);
    }

    @Override
    public boolean importData(final TransferSupport support) {
        if (!canImport(support)) {
            return false;
        }
        try {
            final List files = (List) support.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
            // An empty list is refused before the open file is closed; from a longer list only the
            // first file is opened.
            if (files.isEmpty()) {
                return false;
            }
            viewer.closeFile();
            viewer.openFile(((File) files.get(0)).getAbsolutePath());
            Inspector.enableIfNotEmpty(viewer.getObjectReader().getObjectReader(), xrefStreamsItem);
            pageField.setText("");
            currentPage[0] = 1;
            updateDisplay.run();
            return true;
        } catch (final Exception e) {
            ErrorLog.logException(e, "Cannot open the dropped file");
            return false;
        }
    }
}
