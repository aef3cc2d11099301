/*
 * Lists the entries of each cross-reference stream in a table and, when a row is picked, shows the
 * bytes of the object it points to in a syntax-highlighted pane. buildAndShow turns each stream's
 * decoded bytes into hex rows through buildRows and refForIndex. It sends type 1 entries to
 * loadStream, and type 2 entries and header rows to loadObject. Both loaders record what is on
 * screen in objectRef, showingObject, objectNumber and generation, so the Hex/Raw and Decode
 * Strings controls can redraw it. Each load also starts a worker that sets the image and decode
 * buttons.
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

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
import javax.swing.table.DefaultTableModel;

import org.jpedal.codec.FontSource;
import org.jpedal.io.ObjectList;
import org.jpedal.decode.PdfStreamScanner;
import org.jpedal.pdf.objects.PdfObject;
import org.jpedal.utils.ErrorLog;
import org.jpedal.utils.ExceptionFormatter;

final class XRefStreamViewer extends JFrame {

    private final PdfSyntaxHighlighter streamRenderer;
    private final ObjectList xref;

    /**
     * Read by the workers, which load objects through it on a background thread.
     */
    final FontSource source;

    /**
     * Reference of the object on display, such as "12 0 R"; the buttons and workers read it, and
     * it stays empty until something is loaded.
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
     * True after loadStream found an object, false after loadObject; decides which loader the
     * display controls call again.
     */
    private boolean showingObject;

    /**
     * Both start disabled and only change when a worker's done() applies its result.
     */
    final JButton imageButton;
    final JButton decodeButton;

    /**
     * Latest worker; a new load cancels it if it is still running, so its done() leaves the
     * buttons alone.
     */
    private SwingWorker worker;

    XRefStreamViewer(final FontSource source) {
        super("XRef Stream Viewer");

        this.source = source;
        this.xref = source.getObjectReader();
        this.streamRenderer = new PdfSyntaxHighlighter(xref);
        this.textPane = new JTextPane();
        this.scrollPane = new JScrollPane(textPane, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);

        this.imageButton = new JButton("Show Image");
        this.imageButton.setEnabled(false);

        this.decodeButton = new JButton("Decode Stream");
        this.decodeButton.setEnabled(false);
    }

    /**
     * Builds the controls and table and shows the frame relative to parent. When the reader
     * returns a null or empty list of cross-reference objects, it shows only a message and the
     * frame stays hidden.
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

        JPanel streamPanel = new JPanel(new GridLayout(0, 1));


        List objects = xref.getXRefObjects();

        // A list whose objects all fail the test below still opens the frame, with an empty table.
        if (objects != null && !objects.isEmpty()) {
            final String[] header = new String[]{"Object Ref", "Field 1", "Field 2", "Field 3"};

            DefaultTableModel model = new StreamTableModel(this, header, 0);

            for (Object kid1 : objects) {
                PdfObject xrefObj = (PdfObject) kid1;
                // Only objects whose constant under one key equals a fixed value are listed. Each
                // must carry a W array of exactly three widths; otherwise it is logged and
                // skipped.
                if (xrefObj != null && xrefObj.getConstant(608780341) == 673330486) {
                    int[] wArray = xrefObj.getIntArray(39);
                    if (wArray.length != 3) {
                        ErrorLog.writeLog("Incorrect W array size for " + xrefObj.getObjectRef());
                        continue;
                    }

                    // Without an Index array the rows are numbered from object 0 with no upper
                    // bound, so row n becomes "n 0 R".
                    int[] indexArray = Objects.requireNonNullElse(xrefObj.getIntArray(1043608929), new int[]{0, Integer.MAX_VALUE});

                    // The decoded stream becomes two hex digits per byte, which is the form
                    // buildRows splits.
                    String content = ExceptionFormatter.toHexString(xrefObj.getDecodedStream());

                    final List rows = buildRows(content, wArray, indexArray);

                    // A header row with the stream's own reference and "-" in every field column
                    // comes before its entries. The "-" is what makes loadRow fall into its
                    // NumberFormatException branch.
                    model.addRow(new String[]{xrefObj.getObjectRef(), "-", "-", "-"});

                    for (Object row : rows) {
                        model.addRow((String[]) row);
                    }
                }
            }
            JTable table = new JTable(model);
            table.setFont(new Font("Monospaced", Font.PLAIN, 12));


            // Loads the selected row by the entry type in column 1, read as hex. Example: a row "5
            // 0 R", "01", "1A2F", "00" is type 1, so it loads from offset 0x1A2F = 6703. The row
            // count of -1 when nothing is selected stops here.
            Runnable loadRow = () -> {
                int row = table.getSelectedRow();
                if (row < 0) {
                    return;
                }
                String type = table.getValueAt(row, 1).toString();
                try {
                    switch (Integer.parseInt(type, 16)) {
                        // Type 0 entries point at no object, so the pane is cleared.
                        case 0 -> textPane.setText("");
                        case 1 -> {
                            long offset = Long.parseLong(table.getValueAt(row, 2).toString(), 16);

                            // The first 32 bytes at the offset are scanned for their leading
                            // integer. That integer is taken as the object number, whose length
                            // from the reader sizes the read in loadStream.
                            byte[] numberBuf = xref.readBytes(offset, 32);

                            int startPosition = PdfStreamScanner.findStart(numberBuf, 0);

                            int objectNumber = PdfStreamScanner.readIntegers(numberBuf, startPosition)[0];

                            loadStream(offset, xref.getObjectLength(objectNumber));
                        }
                        case 2 -> {
                            int stmNum = Integer.parseInt(table.getValueAt(row, 2).toString(), 16);
                            int stmPos = Integer.parseInt(table.getValueAt(row, 3).toString(), 16);

                            // Field 2 is the containing stream's number and field 3 the position
                            // in it. The reader maps them to an object number, which is loaded
                            // with generation 0.
                            long ref = xref.getCompressedObjectNumber(stmNum, stmPos);

                            loadObject(ref + " 0 R");
                        }
                        // Other types change nothing, and the pane keeps its text.
                        default -> {
                        }
                    }
                } catch (NumberFormatException e) {

                    // header rows hold a reference instead of hex fields
                    String stream = table.getValueAt(row, 0).toString();
                    // Only text that scans as a reference is loaded; other rows that fail to parse
                    // do nothing.
                    if (PdfStreamScanner.isRef(stream.getBytes(StandardCharsets.UTF_8), 0)) {
                        loadObject(stream);
                    }
                }
            };


            // Clicks, row selection and column selection all run loadRow. A click on the selected
            // row reloads it, and a click that changes the row can load it more than once.
            table.addMouseListener(new StreamRowClickListener(this, loadRow));

            table.getSelectionModel().addListSelectionListener(e -> {
                // Skips the intermediate events sent while a selection is still being dragged.
                if (!e.getValueIsAdjusting()) {
                    loadRow.run();
                }
            });

            table.getColumnModel().getSelectionModel().addListSelectionListener(e -> {
                if (!e.getValueIsAdjusting()) {
                    loadRow.run();
                }
            });

            streamPanel.add(new JScrollPane(table));

            JPanel textEditorPanel = new JPanel();
            textEditorPanel.setLayout(new BorderLayout());

            textEditorPanel.add(scrollPane, BorderLayout.CENTER);
            textEditorPanel.add(panel, BorderLayout.SOUTH);

            // Table on the left, text and controls on the right; a resize weight of 0.5 shares
            // extra width evenly between them.
            JSplitPane jp = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, streamPanel, textEditorPanel);
            jp.setDividerLocation(500);
            jp.setOneTouchExpandable(false);
            jp.setResizeWeight(0.5);
            jp.setDividerSize(10);

            streamPanel.setMinimumSize(new Dimension(350, 550));
            textEditorPanel.setMinimumSize(new Dimension(350, 550));

            add(jp);
            setMinimumSize(new Dimension(700, 400));

            pack();
            setResizable(true);
            setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            setLocationRelativeTo(parent);
            setVisible(true);
        } else {
            ErrorLog.writeLog("Cannot find XRef stream data");
            JOptionPane.showMessageDialog(parent,
                    "Cannot find XRef stream data",
                    "XRef stream not present in file",
                    JOptionPane.INFORMATION_MESSAGE);
        }
    }

    /**
     * Splits the hex content into table rows, one column per entry of the W array.
     */
    private static List buildRows(final String content, final int[] wArray, final int[] indexArray) {
        List rows = new ArrayList();

        // Bytes per entry; for W = [1, 2, 1] each entry spans 4 bytes, or 8 hex digits.
        int totalWidth = Arrays.stream(wArray).sum();

        int colCount = wArray.length;
        StringBuilder[] currentRow = new StringBuilder[colCount];
        for (int i = 0; i < colCount; i++) {
            currentRow[i] = new StringBuilder();
        }

        // pos indexes hex digits and hexChars counts the bytes taken for the current entry. col
        // and remainingInCol track which field gets the next byte and how many bytes that field
        // still needs.
        int pos = 0, hexChars = 0;
        int col = 0, remainingInCol = wArray[0];

        // Steps one byte, two hex digits, at a time. A lone trailing digit and any final partial
        // entry produce no row.
        while (pos + 1 < content.length()) {
            char c1 = content.charAt(pos);
            char c2 = content.charAt(pos + 1);

            currentRow[col].append(c1).append(c2);
            pos += 2;
            hexChars++;
            remainingInCol--;

            // With W = [1, 2, 1], byte 1 fills field 1, bytes 2 and 3 fill field 2, and byte 4
            // fills field 3. col then passes the last field and is only reset when the row is
            // written.
            if (remainingInCol == 0) {
                col++;
                if (col < colCount) {
                    remainingInCol = wArray[col];
                }
            }

            // A complete entry becomes a row: first its reference from refForIndex, using the
            // number of rows already written for this stream, then its fields. The field builders
            // are then emptied for the next entry.
            if (hexChars == totalWidth) {
                String[] row = new String[colCount + 1];
                row[0] = refForIndex(indexArray, rows.size());

                for (int c = 0; c < colCount; c++) {
                    row[c + 1] = currentRow[c].toString();
                    currentRow[c].setLength(0);
                }

                rows.add(row);
                col = 0;
                remainingInCol = wArray[0];
                hexChars = 0;
            }
        }

        return rows;
    }

    /**
     * Maps a row number to its object reference using the pairs of the Index array.
     */
    private static String refForIndex(final int[] indexArray, int internalIdx) {
        // Walks the Index pairs of first object number and count, subtracting each count until the
        // row falls inside one. Example: Index [0, 3, 10, 2] maps row 4 to 4 - 3 = 1 in the second
        // pair, giving "11 0 R". Rows past every pair give "?".
        for (int i = 0; i + 1 < indexArray.length; i += 2) {
            int base = indexArray[i];
            int count = indexArray[i + 1];
            if (internalIdx < count) {
                return (base + internalIdx) + " " + 0 + " R";
            }
            internalIdx -= count;
        }
        return "?";
    }

    /**
     * Reads generation bytes starting at offset and shows them highlighted from the top. When the
     * bytes contain "obj", it makes that object current and starts a StreamImageWorker for it.
     */
    private void loadStream(final long offset, final int generation) {

        // A -1 in either value means nothing has been loaded yet, as when a display control is
        // used before any row.
        if (offset == -1 || generation == -1) {
            return;
        }

        // Stored before reading, so the display controls can repeat this exact call even when the
        // bytes turn out to hold no "obj".
        objectNumber = offset;
        this.generation = generation;

        byte[] buf = xref.readBytes(offset, generation);

        streamRenderer.highlight(buf, textPane, rawMode, decodeStrings);
        // The viewport and the caret are both reset so a newly loaded object opens at its first
        // line.
        scrollPane.getViewport().setViewPosition(new Point(0, 0));
        textPane.setCaretPosition(0);

        // Decoded with the platform default charset, only for the "obj" search below.
        final String str = new String(buf);

        // The reference is built from the text before "obj", so "12 0 obj" gives "12 0 R". Bytes
        // without "obj" name no object, so nothing more is loaded.
        final int endIndex = str.indexOf("obj");
        if (endIndex < 0) {
            return;
        }

        objectRef = str.substring(0, endIndex) + "R";

        // Set only once a reference was found; on the early return above, showingObject and
        // objectRef keep their previous values.
        showingObject = true;

        // Cancelling makes the old worker's done() return early, so an earlier object's result
        // cannot overwrite the buttons.
        if (worker != null && !worker.isDone()) {
            worker.cancel(true);
        }

        // StreamImageWorker reads objectRef when it runs, so objectRef must be set above before
        // execute.
        worker = new StreamImageWorker(this);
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
        worker = new StreamStringWorker(this, objRef);
        worker.execute();
    }
}
