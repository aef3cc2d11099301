/*
 * Lists the objects in the reader's offset table by reference and, when a row is picked, shows
 * that object's bytes in a non-wrapping, syntax-highlighted pane. buildAndShow collects an
 * offset-to-length map and turns each entry into a row named by the text before "obj". It wires
 * row events to loadStream, with loadObject as the fallback for rows whose numbers fail to parse.
 * Both loaders set objectRef and showingObject, which the Hex/Raw and Decode Strings controls use
 * to redraw. Each also starts a worker that enables or disables the image and decode buttons.
 */
package org.jpedal.inspector;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionListener;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingWorker;
import javax.swing.event.ListSelectionEvent;
import javax.swing.table.DefaultTableModel;

import org.jpedal.codec.FontSource;
import org.jpedal.io.ObjectList;
import org.jpedal.decode.PdfStreamScanner;
import org.jpedal.utils.ErrorLog;

final class XRefTableViewer extends JFrame {

    private final PdfSyntaxHighlighter streamRenderer;
    private final ObjectList xref;

    /**
     * Read by the workers, which load objects through it on a background thread.
     */
    final FontSource source;

    /**
     * Reference of the object on display, such as "7 0 R"; the buttons and workers read it, and it
     * stays empty until something is loaded.
     */
    String objectRef = "";

    private boolean rawMode;
    private boolean decodeStrings;

    /**
     * Offset and byte count of the last block loadStream read; -1 until its first call, which
     * loadStream treats as nothing to show.
     */
    private long objectNumber = -1;
    private int generation = -1;

    private final JTextPane textPane;
    private final JScrollPane scrollPane;

    /**
     * True after loadStream, false after loadObject; decides which loader the display controls
     * call again.
     */
    private boolean showingObject;

    final JButton imageButton;
    final JButton decodeButton;

    /**
     * Latest worker; a new load cancels it if it is still running, so its done() leaves the
     * buttons alone.
     */
    private SwingWorker worker;

    XRefTableViewer(final FontSource source) {
        super("XRef Table Viewer");
        this.source = source;
        this.xref = source.getObjectReader();
        this.streamRenderer = new PdfSyntaxHighlighter(xref);
        // NoWrapTextPane2 does not track the viewport width, so long lines stay unwrapped and the
        // scroll pane can show a horizontal bar.
        this.textPane = new NoWrapTextPane2(this);
        this.textPane.setSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
        this.scrollPane = new JScrollPane(textPane, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);

        this.imageButton = new JButton("Show Image");
        this.imageButton.setEnabled(false);

        this.decodeButton = new JButton("Decode Stream");
        this.decodeButton.setEnabled(false);
    }

    /**
     * Builds the controls and table and shows the frame relative to parent. When no object has a
     * non-zero length, it shows an error message and returns without showing the frame.
     */
    final void buildAndShow(Frame parent) {

        textPane.setFont(new Font("Monospaced", Font.PLAIN, 12));
        textPane.setEditable(false);
        scrollPane.setPreferredSize(new Dimension(700, 550));

        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());

        JRadioButton hexButton = new JRadioButton("Hex", true);
        JRadioButton rawButton = new JRadioButton("Raw");

        // Redraws the current view in the chosen mode: loadStream again if the last load was by
        // offset, otherwise loadObject with objectRef.
        ActionListener listener = e -> {
            rawMode = rawButton.isSelected();
            if (showingObject) {
                loadStream(objectNumber, generation);
            } else {
                loadObject(objectRef);
            }
        };

        hexButton.addActionListener(listener);
        rawButton.addActionListener(listener);

        ButtonGroup group = new ButtonGroup();

        JPanel modes = new JPanel();
        modes.setLayout(new GridBagLayout());

        group.add(hexButton);
        group.add(rawButton);

        modes.add(hexButton);
        modes.add(rawButton);

        JCheckBox decodeStrings = new JCheckBox("Decode Strings");

        decodeStrings.addActionListener(e -> {
            this.decodeStrings = decodeStrings.isSelected();

            if (showingObject) {
                loadStream(objectNumber, generation);
            } else {
                loadObject(objectRef);
            }
        });
        modes.add(decodeStrings);
        panel.add(modes, BorderLayout.BEFORE_LINE_BEGINS);

        JPanel buttonPanel = new JPanel(new BorderLayout());

        // Both buttons use objectRef as it is when clicked, so they follow the latest load.
        decodeButton.addActionListener(e -> StreamViewer.showStreamViewer(source, this, objectRef));
        buttonPanel.add(decodeButton, BorderLayout.BEFORE_LINE_BEGINS);

        imageButton.addActionListener(e -> ImageDialog.show(source, this, objectRef));
        buttonPanel.add(imageButton, BorderLayout.AFTER_LINE_ENDS);

        panel.add(buttonPanel, BorderLayout.AFTER_LINE_ENDS);

        JPanel tablePanel = new JPanel(new GridLayout(0, 1));

        // LinkedHashMap keeps ascending object-number order. Two objects at one offset keep the
        // first one's position but the last one's length.
        final Map map = new LinkedHashMap();

        // offset -> length of every object with a non-zero length
        for (int k = 1; k < xref.getObjectCount(); k++) {
            // Object numbers start at 1, so object 0 is never read.
            int gen = xref.getObjectLength(k);
            if (gen != 0) {
                map.put(xref.getOffset(k), gen);
            }
        }

        if (map.isEmpty()) {
            ErrorLog.writeLog("Cannot find XRef table data");
            JOptionPane.showMessageDialog(parent,
                    "Cannot find XRef table data",
                    "An error has occurred!",
                    JOptionPane.ERROR_MESSAGE);
            return;
        }

        final String[] tableColumnNames = new String[]{"Object Ref", "Offset", "Length"};

        // The model keeps all three columns even after the view drops one, and loadRow reads them
        // from the model.
        final DefaultTableModel tableModel = new TableEntryModel(this, tableColumnNames, 0);

        for (final Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {

            long offset = (Long) entry.getKey();
            int length = (Integer) entry.getValue();

            byte[] data = xref.readBytes(offset, length);

            String parsed = new String(data);

            // Takes the text before "obj" as the reference, so "7 0 obj" gives "7 0 R". Entries
            // whose bytes do not contain "obj" are not listed.
            final int index = parsed.indexOf("obj");
            if (index < 0) {
                continue;
            }
            String objectName = parsed.substring(0, index) + "R";

            // Offset and length are stored as decimal text, which loadRow parses back.
            final String[] row = new String[]{objectName, String.valueOf(offset), String.valueOf(length)};
            tableModel.addRow(row);
        }

        final JTable table = new JTable(tableModel);
        table.setFont(new Font("Monospaced", Font.PLAIN, 12));

        // the length column stays in the model but is not shown
        table.removeColumn(table.getColumnModel().getColumn(2));

        // Reads offset and length from model columns 1 and 2; the length column was removed only
        // from the view. Example: a row "7 0 R", "1520", "44" loads 44 bytes from offset 1520. The
        // row count of -1 when nothing is selected stops here.
        Runnable loadRow = () -> {
            int row = table.getSelectedRow();
            if (row < 0) {
                return;
            }
            try {
                long offset = Long.parseLong(tableModel.getValueAt(row, 1).toString());
                int gen = Integer.parseInt(tableModel.getValueAt(row, 2).toString());
                loadStream(offset, gen);
            } catch (NumberFormatException e) {

                // If either number fails to parse, column 0 is tried as a reference instead, and
                // only text that scans as one is loaded.
                String stream = tableModel.getValueAt(row, 0).toString();
                if (PdfStreamScanner.isRef(stream.getBytes(StandardCharsets.UTF_8), 0)) {
                    loadObject(stream);
                }
            }
        };

        // Clicks, row selection and column selection all run loadRow. A click on the selected row
        // reloads it, and a click that changes the row can load it more than once.
        table.addMouseListener(new TableRowClickListener(this, loadRow));

        table.getSelectionModel().addListSelectionListener((ListSelectionEvent e) -> {
            // Skips the intermediate events sent while a selection is still being dragged.
            if (!e.getValueIsAdjusting()) {
                loadRow.run();
            }
        });

        table.getColumnModel().getSelectionModel().addListSelectionListener((ListSelectionEvent e) -> {
            if (!e.getValueIsAdjusting()) {
                loadRow.run();
            }
        });

        tablePanel.add(new JScrollPane(table));

        JPanel textEditorPanel = new JPanel();
        textEditorPanel.setLayout(new BorderLayout());

        textEditorPanel.add(scrollPane, BorderLayout.CENTER);
        textEditorPanel.add(panel, BorderLayout.SOUTH);

        // Table on the left, text and controls on the right; the divider starts at 200, and a
        // resize weight of 0.5 shares extra width evenly.
        JSplitPane jp = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, tablePanel, textEditorPanel);
        jp.setDividerLocation(200);
        jp.setOneTouchExpandable(false);
        jp.setResizeWeight(0.5);
        jp.setDividerSize(10);

        tablePanel.setMinimumSize(new Dimension(200, 550));
        textEditorPanel.setMinimumSize(new Dimension(350, 550));

        add(jp);
        setMinimumSize(new Dimension(700, 400));

        pack();
        setResizable(true);
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        setLocationRelativeTo(parent);
        setVisible(true);
    }

    /**
     * Reads generation bytes starting at offset, shows them highlighted from the top, and makes
     * the object named before "obj" current. It then starts a TableImageWorker for that object.
     */
    private void loadStream(final long offset, final int generation) {

        // A -1 in either value means nothing has been loaded yet, as when a display control is
        // used before any row.
        if (offset == -1 || generation == -1) {
            return;
        }

        // Stored before reading, so the display controls can repeat this exact call later.
        objectNumber = offset;
        this.generation = generation;

        byte[] buf = xref.readBytes(offset, generation);

        streamRenderer.highlight(buf, textPane, rawMode, decodeStrings);
        // The viewport and the caret are both reset so a newly loaded object opens at its first
        // line.
        scrollPane.getViewport().setViewPosition(new Point(0, 0));
        textPane.setCaretPosition(0);

        final String str = new String(buf);
        final int endIndex = str.indexOf("obj");
        objectRef = str.substring(0, endIndex) + "R";

        showingObject = true;

        // Cancelling makes the old worker's done() return early, so an earlier object's result
        // cannot overwrite the buttons.
        if (worker != null && !worker.isDone()) {
            worker.cancel(true);
        }

        // TableImageWorker reads objectRef when it runs, so objectRef must be set above before
        // execute.
        worker = new TableImageWorker(this);
        worker.execute();
    }

    /**
     * Shows the object named by objRef as the reader returns it and makes it current. The display
     * controls then reload it by reference rather than by offset.
     */
    private void loadObject(final String objRef) {

        byte[] buf = xref.readObjectBytes(objRef);

        streamRenderer.highlight(buf, textPane, rawMode, decodeStrings);
        scrollPane.getViewport().setViewPosition(new Point(0, 0));
        textPane.setCaretPosition(0);

        objectRef = objRef;
        showingObject = false;

        if (worker != null && !worker.isDone()) {
            worker.cancel(true);
        }

        // The reference is handed over here, so later changes to objectRef do not affect this
        // worker.
        worker = new TableStringWorker(this, objRef);
        worker.execute();
    }
}
