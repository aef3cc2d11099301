/*
 * Builds the inspector side panel: a list of content-parser trace lines fed by a TraceSink, a
 * toolbar and slider for stepping to a command number, breakpoints, a find bar, and a right-click
 * menu for each line. Navigation controls change the number in the formatted field or slider and
 * pass it on, through the field's key listener or the SearchResultTracker, so the field, slider,
 * breakpoint set and selectable set are shared by all handlers. The popup opens images or resource
 * streams, or copies text. Stream windows call decodeAndShow, which highlights bytes into one
 * shared text pane and starts a background check. Each popup re-reads the current page and resets
 * decoderStore, streamDecoder and scrollPane, so decodeAndShow depends on a popup having been
 * shown first.
 */
package org.jpedal.inspector;

import imaging.codec.io.ImageFileWriter;
import app.image.format.option.EncoderParams;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.text.NumberFormat;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.TreeSet;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JTextPane;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.NumberFormatter;

import org.jpedal.PageViewer;
import org.jpedal.ui.swing.filters.PdfFileFilter;
import org.jpedal.parser.ContentParser;
import org.jpedal.pdf.objects.KeyIterator;
import org.jpedal.pdf.objects.PageObject;
import org.jpedal.pdf.objects.PdfObject;

/**
 * Holds the state shared by every stream window opened from the popup: the decoding modes, the
 * text pane and its scroll pane, the object reader and highlighter, the running worker and the two
 * shared buttons with their current listeners.
 */
final class SidePanel {

    /** defines if the search bar is visible */
    private final boolean[] searchToggle = new boolean[] {false};

    /**
     * Replaced on every popup so that it wraps the object reader of the document being viewed at
     * that moment.
     */
    private PdfSyntaxHighlighter streamDecoder;

    /**
     * Set from the viewer's source on every popup; decodeAndShow reads the raw stream bytes
     * through it by name.
     */
    private org.jpedal.io.ObjectList decoderStore;

    /** controls decode strings check box status */
    private boolean rawMode, decodeStrings;
    /** File type patterns */
    private Pattern xobjectPattern = Pattern.compile("^\\d+?:\\s+?DO$", Pattern.CASE_INSENSITIVE),
            inlineImagePattern = Pattern.compile("^(\\d+?):\\s+?ID$", Pattern.CASE_INSENSITIVE),

            gsPattern = Pattern.compile("^\\d+?:\\s+?gs$", Pattern.CASE_INSENSITIVE),
            csPattern = Pattern.compile("^\\d+?:\\s+?cs$", Pattern.CASE_INSENSITIVE),
            scnPattern = Pattern.compile("^\\d+?:\\s+?scn$", Pattern.CASE_INSENSITIVE),
            shPattern = Pattern.compile("^\\d+?:\\s+?sh$", Pattern.CASE_INSENSITIVE),
            tfPattern = Pattern.compile("^\\d+?:\\s+?tf$", Pattern.CASE_INSENSITIVE);

    /**
     * A single pane reused by every stream window, so the latest decodeAndShow call decides what
     * all of them display.
     */
    private final JTextPane textPane = new JTextPane();

    /**
     * The last check started by decodeAndShow, kept so that a still-running one can be cancelled
     * before another stream is shown.
     */
    private SwingWorker worker;

    /**
     * Rebuilt around textPane on every popup; decodeAndShow resets its viewport to the top-left
     * after each decode.
     */
    private JScrollPane scrollPane;

    /**
     * Single button instances that each new stream window takes over; their listeners are swapped
     * rather than added, so they act on the newest window's stream.
     */
    final JButton showImageButton = new JButton("Show Image"), decodeStreamButton = new JButton("Decode Stream");

    /** The actions currently attached to the shared buttons, for the newest stream window. */
    private ActionListener decodeStreamListener, showImageListener;

    /**
     * Both shared buttons start disabled, and nothing in this class enables them.
     */
    SidePanel() {
        showImageButton.setEnabled(false);
        decodeStreamButton.setEnabled(false);
    }
    
    /**
     * Builds and returns the whole panel. It also has side effects outside the panel: it sets the
     * viewer's collector, installs a static debug log on the parser classes and registers a
     * command listener on the viewer.
     */
    final JPanel buildPanel(final PageViewer pageInst, final EncoderParams searchParams, final Frame frame) {

        // The image popups later look up image keys in this same searchParams object, so it must
        // be the one given to the viewer here.
        pageInst.setCollector(searchParams);

        JToolBar tBar = new JToolBar();
        tBar.setFloatable(false);
        tBar.setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridy = 0;

        // slider
        JSlider slider = new ValueTooltipSlider();

        slider.setMinimum(0);
        slider.setMinorTickSpacing(1);
        slider.setMinorTickSpacing(10);
        slider.setValue(0);

        gbc.gridx = 0;
        gbc.weightx = 0.0;

        // field
        NumberFormat formatter = NumberFormat.getInstance();
        // Integer values of at least 0. Text that cannot be parsed is tolerated while typing, and
        // a valid edit is not committed at once but only on a commit action such as Enter or focus
        // loss. The button handlers cast field.getValue() to int, so they rely on this Integer
        // value class.
        NumberFormatter nFormatter = new NumberFormatter(formatter);
        nFormatter.setValueClass(Integer.class);
        nFormatter.setMinimum(0);
        nFormatter.setAllowsInvalid(true);
        nFormatter.setCommitsOnValidEdit(false);
        JFormattedTextField field = new JFormattedTextField(nFormatter);

        // Assigned to static fields, so every ContentParser and TextDecoder in the process logs
        // into this panel's list, and building a second panel redirects them.
        final org.jpedal.debug.TraceSink debug = new org.jpedal.debug.TraceSink();
        org.jpedal.parser.ContentParser.debugLog = debug;
        org.jpedal.parser.text.TextDecoder.debugLog = debug;

        // Filled by the TraceSink with one string per trace line; the popup reads entries from it
        // by index.
        final DefaultListModel model = new DefaultListModel();
        debug.setModel(model);

        // Filled by the TraceSink with the lines that may carry a breakpoint; clicks and the popup
        // ignore any other line.
        final HashSet selectable = new HashSet();
        debug.setSelectable(selectable);

        final JList list = new JList(model);

        // The vertical bar is always shown and kept so the slider handler can jump the list to its
        // last line.
        JScrollPane pane = new JScrollPane(list, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        JScrollBar scroll = pane.getVerticalScrollBar();


        // breakpoints represents any lines the user has inserted breakpoints on
        TreeSet breakpoints = new TreeSet(Comparator.comparingInt((String str) -> Integer.parseInt(str.substring(0, str.indexOf(':')))));
        // Breakpoints, declared above, sort by the integer before the first colon, so "7: q" comes
        // before "12: Tf", and a second line with the same number counts as a duplicate and is not
        // added. The renderer reads both sets, which is why breakpoint changes are followed by
        // list.repaint().
        HighlightCellRenderer render = new HighlightCellRenderer(selectable, breakpoints, 300);
        list.setCellRenderer(render);

        // The tracker is handed the formatter, field, slider and both sets; the forward and end
        // buttons below read the formatter's maximum as the last command number.
        SearchResultTracker listener = new SearchResultTracker(pageInst,nFormatter,field,slider, breakpoints,list,selectable);
        // One key listener shared by the field and every navigation button; the buttons call it
        // with a null event after changing the field.
        FieldKeyListener kListener = new FieldKeyListener(this,pageInst,field,slider);
        field.addKeyListener(kListener);
        slider.addChangeListener( evt -> {
            // Slider moves before a document is open are ignored.
            if (!pageInst.isOpen()) return;

            // ignore when thumb is still moving
            if(slider.getValueIsAdjusting()){
                return;
            }
            // Sync field to slider
            field.setValue(slider.getValue());

            // The tracker receives the slider's value as the command number to reach, and the list
            // is then scrolled to its end.
            listener.setTarget(slider.getValue());
            // set scroll pane to bottom
            scroll.setValue( scroll.getMaximum() );
        });
        // Hovering over the slider changes the cursor through a listener that gets this panel.
        slider.addMouseListener(new CursorHoverListener(this));

        // add command listener on viewer
        pageInst.addCommandListener(listener, 31);

        gbc.gridx = 1;
        JButton begin = Inspector.createIconButton("/org/jpedal/inspector/start.gif", "Go back to the first command");
        // Each navigation button only changes the field value, then invokes the same key-release
        // handler that typing in the field triggers, with a null event.
        begin.addActionListener( evt -> {
            field.setValue((0));
            kListener.keyReleased(null);
        });
        tBar.add(begin, gbc);
        gbc.gridx++;

        JButton fastBackward = Inspector.createIconButton("/org/jpedal/inspector/fback.gif", "Go back ten commands");
        fastBackward.addActionListener(evt -> {
            // Clamps at 0: a value of 7 becomes 0 and 25 becomes 15.
            if ((int)field.getValue() <= 10) {
                field.setValue(0);
            } else {
                field.setValue((int)field.getValue() - 10);
            }
            kListener.keyReleased(null);
        });
        tBar.add(fastBackward, gbc);
        gbc.gridx++;

        JButton backward = Inspector.createIconButton("/org/jpedal/inspector/back.gif", "Go back to the previous command");
        backward.addActionListener(evt -> {
            // A value already at 0 stays at 0 instead of going negative.
            if ((int)field.getValue() <= 0) {
                field.setValue(0);
            } else {
                field.setValue((int)field.getValue() - 1);
            }
            kListener.keyReleased(null);
        });
        tBar.add(backward, gbc);
        gbc.gridx++;

        // add field to toolbar
        gbc.weightx = 1;
        tBar.add(field,gbc);
        gbc.weightx = 0;

        gbc.gridx++;
        JButton forward = Inspector.createIconButton("/org/jpedal/inspector/forward.gif", "Go to the next command");
        forward.addActionListener(evt -> {
            // With a maximum of 100, a value of 100 stays at 100, while 40 becomes 41.
            if ((int)field.getValue() >= (Integer)nFormatter.getMaximum()) {
                field.setValue(nFormatter.getMaximum());
            } else {
                field.setValue((int)field.getValue() + 1);
            }
            kListener.keyReleased(null);
        });
        tBar.add(forward, gbc);
        gbc.gridx++;

        JButton fastForward = Inspector.createIconButton("/org/jpedal/inspector/fforward.gif", "Go forwards ten commands");
        fastForward.addActionListener(evt -> {
            // With a maximum of 100, 95 jumps to 100 rather than past it, and 80 becomes 90.
            if ((int)field.getValue() >= (Integer)nFormatter.getMaximum() - 10) {
                field.setValue(nFormatter.getMaximum());
            } else {
                field.setValue((int)field.getValue() + 10);
            }
            kListener.keyReleased(null);
        });
        tBar.add(fastForward, gbc);
        gbc.gridx++;

        JButton end = Inspector.createIconButton("/org/jpedal/inspector/end.gif", "Go to the last command");
        end.addActionListener(evt -> {
            field.setValue(nFormatter.getMaximum());
            kListener.keyReleased(null);
        });
        tBar.add(end, gbc);
        gbc.gridx++;

        // vertical separator
        gbc.fill = GridBagConstraints.VERTICAL;
        tBar.add(new JSeparator(SwingConstants.VERTICAL), gbc);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridx++;

        // add the breakpoint controls
        JButton toBreakpoint = Inspector.createIconButton("/org/jpedal/inspector/resume.gif", "Go to the next breakpoint");
        toBreakpoint.addActionListener(e2 -> {
            // From the last command the search wraps to the first breakpoint; with no breakpoints
            // first() throws, and the code falls through to the scan below.
            if ((int) field.getValue() == (Integer) nFormatter.getMaximum()) {
                try {
                    String firstBreak = (String) breakpoints.first();
                    field.setValue(Integer.parseInt(firstBreak.substring(0, firstBreak.indexOf(':'))));
                    kListener.keyReleased(null);
                    return;
                } catch (NoSuchElementException ex) { /* empty tree set */ }
            }
            String found = null;
            int amount = -1;
            // Scans breakpoints in ascending number order for the first one after the current
            // value. With breakpoints 5 and 20 and a value of 12 it stops at 20; from 20 it finds
            // none.
            if (!breakpoints.isEmpty()) {
                Iterator i = breakpoints.iterator();
                while (i.hasNext()) {
                    String line = (String) i.next();
                    int num = Integer.parseInt(line.substring(0, line.indexOf(':')));
                    if (num > (int) field.getValue()) {
                        found = line;
                        amount = num;
                        break;
                    }
                }
            }
            // With no later breakpoint the field goes to the last command.
            if (found == null) {
                field.setValue(nFormatter.getMaximum());
            } else {
                field.setValue(amount);
            }
            kListener.keyReleased(null);
        });
        tBar.add(toBreakpoint, gbc);
        gbc.gridx++;

        JButton clearBreakpoints = Inspector.createIconButton("/org/jpedal/inspector/clearb.gif", "Clear all breakpoints");
        // The renderer must be repainted, or cleared breakpoints stay highlighted.
        clearBreakpoints.addActionListener( evt -> {
            breakpoints.clear();
            list.repaint();
        });
        tBar.add(clearBreakpoints, gbc);
        gbc.gridx++;

        // vertical separator
        gbc.fill = GridBagConstraints.VERTICAL;
        tBar.add(new JSeparator(SwingConstants.VERTICAL), gbc);
        gbc.fill = GridBagConstraints.HORIZONTAL;

        // build the find panel
        FindBar findPanel = new FindBar(list, render);
        findPanel.setVisible(false);

        gbc.gridx++;

        // add the find button
        JButton find = Inspector.createIconButton("/org/jpedal/inspector/search.gif", "Search for text in commands");
        // Each press flips the find bar between shown and hidden and gives it focus.
        find.addActionListener(evt -> {
           searchToggle[0] = !searchToggle[0];
            findPanel.setVisible(searchToggle[0]);
            findPanel.requestFocusInWindow();
        });
        tBar.add(find, gbc);

        // list selection listener
        ListSelectionListener select = evt -> {

            // Waits for the final selection event so that one click toggles a breakpoint once.
            if (list.getValueIsAdjusting()) return;

            String val = (String)list.getSelectedValue();
            // A click on a selectable line toggles its breakpoint; clicks on other lines change
            // nothing.
            if (selectable.contains(val)){
                if (breakpoints.contains(val)){
                    breakpoints.remove(val);
                } else {
                    breakpoints.add(val);
                }
            }

            // Clearing the selection lets the next click on the same row fire a new selection
            // event, so it can toggle the breakpoint back.
            list.clearSelection();
        };

        Consumer<MouseEvent> onPopupTrigger = evt -> {

            // The popup is built fresh on each trigger, so its items always match the clicked
            // line.
            if (!evt.isPopupTrigger()) return;

            int index = list.locationToIndex(evt.getPoint());
            // locationToIndex returns the nearest row even for points below the last one, so the
            // bounds check keeps clicks on empty space from opening a menu.
            if (index == -1 || !list.getCellBounds(index, index).contains(evt.getPoint())){
                return;
            }

            int finalIndex = index;
            JPopupMenu pop = new JPopupMenu();


            JMenuItem setBreakpoint = new JMenuItem("Set breakpoint");
            setBreakpoint.addActionListener( popEvt -> {
                // Same toggle rule as a left click: only selectable lines take a breakpoint.
                String val = (String)model.get(finalIndex);
                if (!selectable.contains(val)){
                    return;
                }

                if (breakpoints.contains(val)){
                    breakpoints.remove(val);
                } else {
                    breakpoints.add(val);
                }

                // repaint the list to update colours
                list.repaint();
            });
            pop.add(setBreakpoint);

            String val = (String)model.get(finalIndex);
            Matcher m;
            Matcher inlineMatcher;
            // A line matching the XObject operator gets a "View Image" item that resolves the
            // image through the collector.
            if ((m = xobjectPattern.matcher(val)).matches()){
                JMenuItem imageView = new JMenuItem("View Image");

                imageView.addActionListener( popEvt -> {

                    // The image key is looked up using the entry one above the clicked line with
                    // its first character dropped; a missing key is logged and no dialog opens.
                    String uuidKey;
                    if ((uuidKey = searchParams.getOption(((String) model.get(finalIndex - 1)) //-1 from DO
                            .substring(1))) == null) {
                        org.jpedal.utils.ErrorLog.logMessage("[Warning] Cannot find image name in collector");
                        return;
                    }
                    BufferedImage bufImage = pageInst.getImageStore().getImage(uuidKey);

                    // The dialog title is the whole matched line, such as "42: Do".
                    JDialog imageView1 = new JDialog((Frame) null, m.group(), false);
                    imageView1.setLayout(new BorderLayout());
                    JLabel tmpLabel = new JLabel(new ImageIcon(bufImage));
                    imageView1.add(tmpLabel, BorderLayout.CENTER);

                    JButton jSaveImage = new JButton("Save Image");
                    jSaveImage.addActionListener(popEvt1 -> {
                        JFileChooser fileChooser = new JFileChooser();
                        for(PdfFileFilter filter : PdfFileFilter.FILTERS){
                            fileChooser.addChoosableFileFilter(filter);
                        }

                        fileChooser.setDialogTitle("Save Image");

                        int returnVal = fileChooser.showSaveDialog(imageView1);

                        if (returnVal == JFileChooser.APPROVE_OPTION) {
                            // The format is the first word of the chosen filter's description in
                            // lower case, so a description such as "PNG image" gives "png".
                            String type = fileChooser.getFileFilter().getDescription().toLowerCase();//always a filter
                            type = type.substring(0,type.indexOf(' '));
                            File file = fileChooser.getSelectedFile();

                            // The extension is appended only when the chosen name does not already
                            // end with it, so "scan" becomes "scan.png" and "scan.png" stays as it
                            // is.
                            if (!file.getName().toLowerCase().endsWith('.'+type)) {
                                file = new File(file.getAbsolutePath() + '.' + type);
                            }

                            try {
                                ImageFileWriter.write(bufImage, type, file);
                            } catch (Exception e) {
                                org.jpedal.utils.ErrorLog.logException(e, "Failed to save image " + e.getMessage());
                            }
                        }
                    });

                    JPanel bigJPanel = new JPanel();
                    bigJPanel.add(jSaveImage);
                    imageView1.add(bigJPanel, BorderLayout.SOUTH);

                    imageView1.pack();
                    imageView1.setLocationRelativeTo(frame);
                    imageView1.setResizable(true);
                    imageView1.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

                    imageView1.setVisible(true);
                });

                pop.add(imageView);
            } else if ((inlineMatcher = inlineImagePattern.matcher(val)).matches()){
                JMenuItem imageView = new JMenuItem("View Inline Image");
                imageView.addActionListener( popEvt -> {
                    String uuidKey;
                    if ((uuidKey = searchParams.getOptionByIndex(Integer.parseInt(inlineMatcher.group(1)))) == null) {
                        org.jpedal.utils.ErrorLog.logMessage("[Warning] Cannot find image name in collector");
                        return;
                    }

                    BufferedImage bufImage = pageInst.getImageStore().getImage(uuidKey);

                    JDialog imageView1 = new JDialog((Frame) null, inlineMatcher.group(), false);
                    JLabel tmpLabel = new JLabel(new ImageIcon(bufImage));
                    imageView1.add(tmpLabel);

                    imageView1.pack();
                    imageView1.setLocationRelativeTo(frame);

                    imageView1.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
                    imageView1.setVisible(true);
                });
                pop.add(imageView);
            }

            // These shared fields are reset on every popup, before any menu item is chosen, so
            // decodeAndShow uses the reader and highlighter of the most recent popup.
            scrollPane = new JScrollPane(textPane,ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            decoderStore = pageInst.getSource().getObjectReader();
            streamDecoder = new PdfSyntaxHighlighter(decoderStore);

                // Reads the current page's object afresh each time the popup opens, so the
                // resources match the page being shown.
                String  pageStr = pageInst.getSource().getPageReference(pageInst.getPageNumber());

            PdfObject pageObj = new PageObject(pageStr);
            pageInst.getSource().getObjectReader().readObject(pageObj);

            final PdfObject r = pageObj.getDictionary(2004251818);
            final org.jpedal.parser.PageDecoder decoder = new org.jpedal.parser.PageDecoder(pageInst.getSource());
            {                JMenuItem viewItem = new JMenuItem();
                // Shared by the resource items below. The first argument selects the resource
                // dictionary and the second says how many list entries above the clicked line hold
                // the resource name.
                BiConsumer<Integer,Integer> imgViewer = (resType, back) -> {
                    // Resources are read again on each click before the chosen dictionary is
                    // searched.
                    decoder.readResources(r,true);
                    // Drops the first character of that entry to get the name compared with the
                    // dictionary keys.
                    String objName = ((String) model.get(finalIndex - back)).substring(1);

                    KeyIterator resourceObj = r.getDictionary(resType).getKeys();
                    for (KeyIterator streams = resourceObj; streams.hasNext(); streams.moveNext()) {
                        // Only the first key equal to the name opens a window, because the loop
                        // returns after building it.
                        if (!objName.equals(streams.getKey())) continue;

                        String streamName = streams.getValue();
                        // For page 3 and name X, the title reads "Page 3 - /X - " followed by the
                        // stream name.
                        final String title = "Page " + pageInst.getPageNumber() + " - /" + objName + " - " + streamName;
                        final PageViewer viewer = pageInst;
                        final Frame holding = frame;

                        final JFrame jFrame = new JFrame();

                        textPane.setFont(new Font("Monospaced", Font.PLAIN, 12));
                        textPane.setEditable(false);

                        scrollPane.setPreferredSize(new Dimension(700, 550));

	                    JPanel bigJPanel = new JPanel(); //buttons at bottom
	                    
	                    bigJPanel.setLayout(new BorderLayout());

                        JRadioButton hexButton = new JRadioButton("Hex", true), rawButton = new JRadioButton("Raw");
                        ActionListener rListener = event -> {
                            // Raw mode is a field, so the choice also applies to later decodes
                            // from other stream windows.
                            rawMode = rawButton.isSelected();
                            decodeAndShow(streamName, viewer.getSource());
                        };
                        hexButton.addActionListener(rListener);
                        rawButton.addActionListener(rListener);

                        ButtonGroup hexGroup = new ButtonGroup();

                        JPanel raw = new JPanel();
                        raw.setLayout(new GridBagLayout());

                        hexGroup.add(hexButton);
                        hexGroup.add(rawButton);

                        raw.add(hexButton);
                        raw.add(rawButton);

                        // add decode strings checkbox
                        JCheckBox decodeStringsButton = new JCheckBox("Decode Strings");
                        decodeStringsButton.addActionListener((ActionEvent e1) -> {
                            // Like rawMode, decodeStrings is shared, and the current stream is
                            // decoded again with the new setting.
                            decodeStrings = decodeStringsButton.isSelected();
                            decodeAndShow(streamName, viewer.getSource());
                        });

                        raw.add(decodeStringsButton);
                        bigJPanel.add(raw,BorderLayout.BEFORE_LINE_BEGINS);

                        JPanel jPanel1 = new JPanel(new BorderLayout());

                        // Removes the previous window's listener before adding this one, so each
                        // shared button keeps a single listener tied to the newest stream.
                        decodeStreamButton.removeActionListener(decodeStreamListener);
                        decodeStreamListener = actionEvent -> StreamViewer.showStreamViewer(viewer.getSource(), jFrame, streamName);
                        decodeStreamButton.addActionListener(decodeStreamListener);

                        jPanel1.add(decodeStreamButton, BorderLayout.BEFORE_LINE_BEGINS);

                        showImageButton.removeActionListener(showImageListener);
                        showImageListener = actionEvent -> ImageDialog.show(viewer.getSource(), jFrame, streamName);
                        showImageButton.addActionListener(showImageListener);

                        jPanel1.add(showImageButton, BorderLayout.AFTER_LINE_ENDS);

	                    bigJPanel.add(jPanel1, BorderLayout.AFTER_LINE_ENDS);

                        // build panel
	                    JPanel tmpPanel = new JPanel();
                        tmpPanel.setLayout(new BorderLayout());

                        tmpPanel.add(scrollPane, BorderLayout.CENTER);
                        tmpPanel.add(bigJPanel, BorderLayout.SOUTH);

                        tmpPanel.setMinimumSize(new Dimension(350, 550));

                        jFrame.add(tmpPanel);
                        jFrame.setMinimumSize(new Dimension(350, 400));
                        jFrame.pack();
                        jFrame.setResizable(true);
                        jFrame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
                        jFrame.setLocationRelativeTo(holding);
                        jFrame.setTitle(title);
                        jFrame.setVisible(true);

                        // The first decode runs after the frame is visible; the radio buttons and
                        // check box repeat it when the user changes mode.
                        decodeAndShow(streamName, viewer.getSource());

                        return;
                    }
                    // Reached only when no key in the chosen dictionary equals the name; the error
                    // is both logged and shown to the user.
                    org.jpedal.utils.ErrorLog.logError("Could not find resources object for " + objName);
                    JOptionPane.showMessageDialog(null, "Could not find resources object for " + objName, "An error has occurred!", JOptionPane.ERROR_MESSAGE);
                };

                // At most one view item is added, chosen by the first pattern the clicked line
                // matches; each passes its own resource key and an offset of 1, except the font
                // item, which passes 2.
                if (xobjectPattern.matcher(val).matches()) {
                    viewItem.setText("View XObject");
                    viewItem.addActionListener(evt2 -> imgViewer.accept(979194486,1));

                    pop.add(viewItem);
                }else
                if (gsPattern.matcher(val).matches()) {
                    viewItem.setText("View ExtGState");
                    viewItem.addActionListener(evt2 -> imgViewer.accept(-1938465939,1));

                    pop.add(viewItem);
                }else
                if (csPattern.matcher(val).matches()) {
                    viewItem.setText("View ColorSpace");
                    viewItem.addActionListener(evt2 -> imgViewer.accept(2087749783,1));

                    pop.add(viewItem);
                } else
                if (scnPattern.matcher(val).matches()) {
                    viewItem.setText("View Pattern");
                    viewItem.addActionListener(evt2 -> imgViewer.accept(1146450818,1));
                    // For patterns the resources are read as the menu is built, and the item is
                    // added only when the pattern dictionary exists.
                    decoder.readResources(r,true);

                    PdfObject patternObj = r.getDictionary(1146450818);
                    if (patternObj != null) {
                        patternObj.getKeys();

                        pop.add(viewItem);
                    }
                }else
                if (shPattern.matcher(val).matches()) {
                    viewItem.setText("View Shade");
                    viewItem.addActionListener(evt2 -> imgViewer.accept(878474856,1));

                    pop.add(viewItem);
                }else
                if (tfPattern.matcher(val).matches()) {
                    viewItem.setText("View Font");
                    viewItem.addActionListener(evt2 -> imgViewer.accept(373243460,2));

                    pop.add(viewItem);
                }
            }
            // The copy item comes after a separator and is offered for every line.
            pop.add(new JSeparator(JSeparator.HORIZONTAL));

            JMenuItem i = new JMenuItem("Copy Text");
            // Turns the HTML entities in the stored line back into plain characters. "&amp;" is
            // replaced last, so "&amp;lt;" becomes "&lt;" rather than "<".
            i.addActionListener((ActionEvent evt1) ->
                    Toolkit.getDefaultToolkit().getSystemClipboard().setContents(
                            new StringSelection(((String)model.get(finalIndex)).replace("&#39;","'").replace("&quot;","\"").replace("&gt;",">").replace("&lt;","<").replace("&amp;","&")),
                            null
                    )
            );

            pop.add(i);

            // The menu opens at the click position, in the list's coordinates.
            pop.show(list,evt.getX(),evt.getY());
        };

        list.addListSelectionListener(select);
        // Right clicks go through a mouse listener that passes each event to the popup handler
        // above.
        list.addMouseListener(new ConsumerMouseListener(this, onPopupTrigger));
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        // debug window
        list.setFont(new Font("Monospaced",  Font.PLAIN, 12));

        // Four rows in one column: the list fills any spare space, and the find bar, toolbar and
        // slider keep their natural height below it.
        GridBagConstraints Bc = new GridBagConstraints();

        JPanel blank=new JPanel(new GridBagLayout());

        blank.setPreferredSize(new Dimension(400, 400));

        Bc.fill=GridBagConstraints.BOTH;
        Bc.gridx = 0;
        Bc.gridy = 0;
        Bc.weightx=1;
        Bc.weighty=1;
        Bc.anchor=GridBagConstraints.CENTER;
        // Only this row has weight, so resizing the panel resizes the list alone.
        blank.add(pane, Bc);

        Bc.fill=GridBagConstraints.HORIZONTAL;
        Bc.gridx = 0;
        Bc.gridy = 1;
        Bc.weightx=0;
        Bc.weighty=0;
        Bc.anchor=GridBagConstraints.SOUTH;
        blank.add(findPanel, Bc);


        Bc.fill=GridBagConstraints.HORIZONTAL;
        Bc.gridx = 0;
        Bc.gridy = 2;
        Bc.weightx=0;
        Bc.weighty=0;
        Bc.anchor=GridBagConstraints.SOUTH;
        blank.add(tBar, Bc);

        Bc.fill=GridBagConstraints.HORIZONTAL;
        Bc.gridx = 0;
        Bc.gridy = 3;
        Bc.weightx=0;
        Bc.weighty=0;
        Bc.anchor=GridBagConstraints.SOUTH;
        blank.add(slider, Bc);

        return blank;
    }

    /**
     * Decodes the named stream into the shared text pane, using the modes currently set, and
     * checks the stream in the background. It relies on decoderStore, streamDecoder and scrollPane
     * having been set by a popup.
     */
    private void decodeAndShow(String streamName, org.jpedal.codec.FontSource fontSource) {

        // The stream is read and highlighted on the calling thread before the background work
        // starts.
        byte[] stream = decoderStore.readObjectBytes(streamName);
        streamDecoder.highlight(stream,textPane,rawMode,decodeStrings);
        // Both the viewport and the caret are reset so every decode is shown from the start.
        scrollPane.getViewport().setViewPosition(new Point(0, 0));
        textPane.setCaretPosition(0);
        // A check that is still running for an earlier stream is cancelled, so only the newest
        // stream's check is left running.
        if(worker != null && (!worker.isDone())){
            worker.cancel(true);
        }
        worker = new ImageCheckWorker(this,streamName,fontSource);
        worker.execute();
    }
}
