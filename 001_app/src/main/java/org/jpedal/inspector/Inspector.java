/*
 * Builds and shows the inspector's main window: a page viewer in the centre, a side panel on the
 * right, page navigation at the bottom, and menus for opening files, structure windows and help.
 * The whole UI is built in one task on the event dispatch thread. Its lambdas share a one-element
 * currentPage array, a ratios array holding the current page size, and a cache map cleared on each
 * page change. The navigation buttons, the page field and file opening all end in updateDisplay,
 * which clamps the requested page, decodes it and passes it to displayHandler for scaling. The
 * View menu reuses a structure window while it is showing and builds a new one otherwise.
 */
package org.jpedal.inspector;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.FlowLayout;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import org.jpedal.PageViewer;
import org.jpedal.PdfCore;
import org.jpedal.ui.swing.filters.PdfFileFilter;
import org.jpedal.io.ObjectList;
import org.jpedal.utils.ExceptionFormatter;
import org.jpedal.utils.VersionInfo;

/**
 * Desktop tool to inspect, analyze and debug PDF files.
 * <p>The View menu opens dedicated windows for the internal structures of the PDF:</p>
 *
 * <ul>
 *   <li>XRef Tables</li>
 *   <li>XRef Streams</li>
 *   <li>Objects Tree</li>
 * </ul>
 */

public final class Inspector {

    // hold references to the various other windows
    ObjectTreeFrame objectsTreeWindow;
    /**
     * Each window field is read by its View menu action: kept and refocused while showing,
     * reassigned to a fresh window otherwise.
     */
    XRefTableViewer xrefTablesWindow;
    XRefStreamViewer xrefStreamsWindow;

    static {
        // load the core class first and quit if that fails
        try {
            // Class.forName initializes PdfCore; if that throws an Exception, the process exits
            // with status 0 before any window is built.
            Class.forName(PdfCore.class.getName());
        } catch (Exception e) {
            System.exit(0);
        }
    }

    /**
     * Static fields initialize in source order, and aboutLines reads this title, so this
     * declaration must stay above aboutLines.
     */
    private static final String windowTitle = "JPedal PDF Inspector and Debugger - " + VersionInfo.VERSION;
    public static void main(final String[] args) {

        // Only a single non-blank argument is treated as a file to open; no arguments, several
        // arguments or a blank one all start with no document.
        if (args.length == 1 && !args[0].isBlank()) { // If we are passed in an argument to open, send it to the inspector
            new Inspector(args[0]);
        } else { // Otherwise, start with no pdf open
            new Inspector(null);
        }
    }

    /**
     * Returns immediately after scheduling the UI build; targetOpenOnStart may be null or blank,
     * and then no file is opened.
     */
    private Inspector(final String targetOpenOnStart) {
        // build the user interface on the event dispatch thread
        SwingUtilities.invokeLater(() -> {
            try {
                // viewer component
                final PageViewer viewer = new PageViewer(true);
                // Starts at scale 1 on page 1; displayHandler later replaces the scale with one
                // that fits the viewer.
                viewer.setPageParameters(1, 1);

                // shared cache
                final HashMap<String, Object> map = new HashMap<>();

                // controller for the side panel
                final SettingsStore controller = new SettingsStore(Inspector.this, map, viewer);

                // main window
                final JFrame frame = new JFrame(windowTitle);
                // Closing the main window ends the JVM, as the Quit item does.
                frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
                frame.setLayout(new BorderLayout());

                // Open/Quit Menu
                JMenuBar menuBar = new JMenuBar();
                JMenu fileMenu = new JMenu("File");
                JMenuItem openPDF = fileMenu.add(new JMenuItem("Open"));
                // make control-(O)pen work
                int baseModifier = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
                openPDF.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, baseModifier));
                fileMenu.addSeparator();
                JMenuItem quit = fileMenu.add(new JMenuItem("Quit"));
                quit.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Q, baseModifier));
                // Defaults to Macs command key
                menuBar.add(fileMenu);

                // View Menu
                JMenu viewMenu = new JMenu("View");
                JMenuItem showXRefTables = viewMenu.add(new JMenuItem("XRef Tables"));
                // Modifier plus 1, 2 and 3 open the three View windows in menu order.
                showXRefTables.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_1, baseModifier));
                JMenuItem showXRefStreamDicts = viewMenu.add(new JMenuItem("XRef Streams"));
                showXRefStreamDicts.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_2, baseModifier));
                JMenuItem showObjectTree = viewMenu.add(new JMenuItem("Objects Tree"));
                showObjectTree.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_3, baseModifier));

                menuBar.add(viewMenu);
                JMenu help = new JMenu("Help");
                JMenuItem about = help.add(new JMenuItem("About"));
                help.addSeparator();
                JMenuItem tutorial = help.add(new JMenuItem("Learn more about PDF files"));
                JMenuItem moreinfo = help.add(new JMenuItem("Need a Java PDF library?"));

                menuBar.add(help);
                frame.setJMenuBar(menuBar);

                // xref listeners
                showXRefTables.addActionListener(e -> {
                    // A window that is showing is brought to the front instead of rebuilt;
                    // otherwise a new one is built from the viewer's current object reader.
                    if (xrefTablesWindow != null && xrefTablesWindow.isShowing()) {
                        xrefTablesWindow.toFront();
                        xrefTablesWindow.requestFocus();
                    } else {
                        xrefTablesWindow = new XRefTableViewer(viewer.getObjectReader());
                        xrefTablesWindow.addWindowListener(new DialogCloseHandler(Inspector.this));

                        xrefTablesWindow.buildAndShow(frame);
                    }
                });

                // xref stream listeners
                showXRefStreamDicts.addActionListener(e -> {
                    if (xrefStreamsWindow != null && xrefStreamsWindow.isShowing()) {
                        xrefStreamsWindow.toFront();
                        xrefStreamsWindow.requestFocus();
                    } else {
                        // Enabled or disabled by enableIfNotEmpty whenever a file is opened,
                        // depending on whether the reader has xref objects.
                        xrefStreamsWindow = new XRefStreamViewer(viewer.getObjectReader());
                        xrefStreamsWindow.addWindowListener(new ToolCloseHandler(Inspector.this));

                        xrefStreamsWindow.buildAndShow(frame);
                    }
                });

                // object tree listeners
                showObjectTree.addActionListener(e -> {
                    if (objectsTreeWindow != null && objectsTreeWindow.isShowing()) {
                        objectsTreeWindow.toFront();
                        objectsTreeWindow.requestFocus();
                    } else {
                        // Built from the document data and object reader of whichever file is open
                        // when the menu item is chosen.
                        objectsTreeWindow = new ObjectTreeFrame(viewer.getDocumentData(), viewer.getObjectReader());
                        objectsTreeWindow.addWindowListener(new WindowCloseHandler(Inspector.this));

                        objectsTreeWindow.show(frame);
                    }
                });

                // window close
                quit.addActionListener(e -> {
                    // The file is closed before the frame is disposed and the JVM exits.
                    viewer.closeFile();
                    frame.dispose();
                    System.exit(0);
                });

                // help listeners
                about.addActionListener(e -> {
                    JPanel aboutText = new JPanel(new GridBagLayout());

                    GridBagConstraints gbc = new GridBagConstraints();
                    gbc.gridx = 0;
                    gbc.gridy = 0;
                    // Column 0, anchored west and filling horizontally, so every about line starts
                    // at the left edge.
                    gbc.anchor = GridBagConstraints.WEST;
                    gbc.fill = GridBagConstraints.HORIZONTAL;
                    gbc.weightx = 1;

                    // gridy rises after each label, so the lines stack one per row and the link
                    // lands in the row after the last line; single-space entries act as blank
                    // rows.
                    for (String line : aboutLines) {
                        aboutText.add(new JLabel(line), gbc);
                        gbc.gridy++;
                    }

                    // The label shows the plain address, while clicking opens the tagged URI.
                    aboutText.add(new LinkField("https://www.vendor.example/jpedal/pdf-inspector", URI.create("https://www.vendor.example/jpedal/pdf-inspector?mtm_campaign=inspector%20sales&mtm_source=Inspector%20UI")), gbc);
                    JOptionPane.showMessageDialog(frame, aboutText, "About", JOptionPane.INFORMATION_MESSAGE);
                });
                tutorial.addActionListener(e -> {
                    try {
                        Desktop.getDesktop().browse(URI.create("https://blog.vendor.example/understanding-the-pdf-file-format/?mtm_campaign=PDF_Inspect"));
                    } catch (Exception ex) {
                        // A failure to launch the browser is rethrown unchecked on the event
                        // dispatch thread.
                        throw new RuntimeException(ex);
                    }
                });
                moreinfo.addActionListener(e -> {
                    try {
                        // open the library page in the users preferred browser
                        Desktop.getDesktop().browse(URI.create("https://www.vendor.example/jpedal/?mtm_campaign=inspector&mtm_source=Inspector%20UI"));
                    } catch (Exception ex) {
                        throw new RuntimeException(ex);
                    }
                });

                // center area with viewer
                final JPanel viewerScroll = new JPanel(new BorderLayout());
                // The same colour on the viewer and its padding panel makes the 10-pixel border
                // blend into the page background.
                Color backGroundColor = new Color(45, 55, 75); // Dark grey/blue
                viewer.setBackground(backGroundColor);
                viewerScroll.setBackground(backGroundColor);
                viewerScroll.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

                viewerScroll.add(viewer, BorderLayout.CENTER);

                frame.add(viewerScroll, BorderLayout.CENTER);

                // right side panel
                final SidePanel sidePanel = new SidePanel();
                // The side panel gets the viewer, the settings controller and the frame, and is
                // placed on the east side.
                frame.add(sidePanel.buildPanel(viewer, controller, frame), BorderLayout.EAST);

                // bottom area with page navigation
                final JPanel navigatePage = new JPanel(new FlowLayout(FlowLayout.CENTER));
                final JButton first = createIconButton("/org/jpedal/inspector/start.gif", "Go to the first page");
                final JButton backTen = createIconButton("/org/jpedal/inspector/fback.gif", "Go back ten pages");
                final JButton back = createIconButton("/org/jpedal/inspector/back.gif", "Go to the previous page");
                final JButton forward = createIconButton("/org/jpedal/inspector/forward.gif", "Go to the next page");
                final JButton forwardTen = createIconButton("/org/jpedal/inspector/fforward.gif", "Go forwards ten pages");
                final JButton end = createIconButton("/org/jpedal/inspector/end.gif", "Go to the last page");
                // Starts as a single space, which updateDisplay trims to empty and then replaces
                // with the current page number.
                final JTextField page = new JTextField(" ", 2);
                page.setMargin(new Insets(0, 0, 0, 0));
                // Shows 0 until updateDisplay first runs and writes the viewer's page count.
                final JLabel pageCountLabel = new JLabel("0");

                navigatePage.add(first);
                navigatePage.add(backTen);
                navigatePage.add(back);
                navigatePage.add(new JLabel("Page"));
                navigatePage.add(page);
                navigatePage.add(new JLabel("of "));
                navigatePage.add(pageCountLabel);
                navigatePage.add(forward);
                navigatePage.add(forwardTen);
                navigatePage.add(end);
                frame.add(navigatePage, BorderLayout.SOUTH);

                // Holds the width and height of page 1 before any file is opened; updateDisplay
                // overwrites both with the size of each decoded page, and the array form lets the
                // lambdas change them.
                float[] ratios = new float[]{viewer.getPageData().getPageWidth(1),
                        viewer.getPageData().getPageHeight(1)};

                // Fits the page inside the viewer by taking the smaller of the width and height
                // ratios. For a 600x800 viewer and a 612x792 page, 600/612 ≈ 0.98 and 800/792 ≈
                // 1.01, so the scale is 0.98 and the width limits the page.
                final Consumer<Integer> displayHandler = page1 -> {
                    int pageIdx = page1;
                    viewer.setPageParameters(Math.min(viewer.getWidth() / ratios[0], viewer.getHeight() / ratios[1]), pageIdx);
                    viewer.revalidate();
                    viewer.repaint();
                };

                //store new page and update view (ONLY PLACE WE UPDATE)
                final int[] currentPage = {1};

                // Validates the page field, decodes that page and redraws it. Every change of
                // page, from buttons, the Enter key or opening a file, runs through here, so
                // clamping and cache clearing happen in one place.
                final Runnable updateDisplay = () -> {
                    try {
                        // The count is refreshed first because opening a file changes it before
                        // this runs.
                        pageCountLabel.setText(Integer.toString(viewer.getPageCount()));

                        String pageNumText = page.getText().trim();
                        // An empty field falls back to the stored page, which is how opening a
                        // file lands on page 1.
                        if (pageNumText.isEmpty()) {
                            pageNumText = Integer.toString(currentPage[0]);
                        }

                        // Non-numeric text throws NumberFormatException, which the catch below
                        // rethrows unchecked.
                        int newPage = Integer.parseInt(pageNumText);

                        // Out-of-range numbers are clamped rather than rejected: 0 or -7 becomes
                        // 1, and 50 in a 12-page file becomes 12.
                        if (newPage <= 0) {
                            newPage = 1;
                        } else if (newPage > viewer.getPageCount()) {
                            newPage = viewer.getPageCount();
                        }

                        currentPage[0] = newPage;
                        // The field is rewritten so it shows the clamped value, not what was
                        // typed.
                        page.setText(String.valueOf(newPage));

                        map.clear(); // New page clear cache

                        viewer.decodePage(newPage);

                        // The new page size must be stored before displayHandler runs, because
                        // displayHandler scales from these ratios.
                        ratios[0] = viewer.getPageData().getPageWidth(newPage);
                        ratios[1] = viewer.getPageData().getPageHeight(newPage);

                        // If the external handler registered under 31 is a SearchResultTracker, it
                        // is reset, so search results from the old page are not kept.
                        final Object tracker = viewer.getExternalHandler(31);
                        if (tracker instanceof SearchResultTracker) {
                            // reset the search results for the new page
                            final SearchResultTracker searchRec = (SearchResultTracker) tracker;
                            searchRec.reset();
                        }

                        displayHandler.accept(newPage);
                    } catch (Exception ex) {
                        throw new RuntimeException(ex);
                    }
                };

                // page navigation buttons
                first.addActionListener(ae -> {
                    // Each button sets the shared page number, mirrors it in the field and lets
                    // updateDisplay validate it, since updateDisplay reads the field rather than
                    // the array.
                    currentPage[0] = 1;
                    page.setText(String.valueOf(currentPage[0]));
                    updateDisplay.run();
                });

                back.addActionListener(ae -> {
                    // On page 1 this gives 0, which updateDisplay clamps back to 1.
                    currentPage[0]--;
                    page.setText(String.valueOf(currentPage[0]));
                    updateDisplay.run();
                });

                backTen.addActionListener(ae -> {
                    // From page 3 this gives -7, which is clamped to 1; forwardTen past the end is
                    // clamped to the last page.
                    currentPage[0] = currentPage[0] - 10;
                    page.setText(String.valueOf(currentPage[0]));
                    updateDisplay.run();
                });

                forward.addActionListener(ae -> {
                    currentPage[0]++;
                    page.setText(String.valueOf(currentPage[0]));
                    updateDisplay.run();
                });

                forwardTen.addActionListener(ae -> {
                    currentPage[0] = currentPage[0] + 10;
                    page.setText(String.valueOf(currentPage[0]));
                    updateDisplay.run();
                });

                end.addActionListener(ae -> {
                    // Jumps straight to the viewer's page count, with no arithmetic to clamp.
                    currentPage[0] = viewer.getPageCount();
                    page.setText(String.valueOf(currentPage[0]));
                    updateDisplay.run();
                });

                // Pressing Enter in the field applies whatever number was typed.
                page.addActionListener(ae -> updateDisplay.run());

                // The resize handler receives displayHandler and the same currentPage array, not
                // updateDisplay.
                frame.addComponentListener(new ResizeHandler(Inspector.this, displayHandler, currentPage));

                // Opens the file choosers
                openPDF.addActionListener(e -> {
                    try {
                        JFileChooser jfc = new JFileChooser();
                        // The chooser shows only files accepted by the PDF filter.
                        jfc.setFileFilter(PdfFileFilter.PDF);
                        int ret = jfc.showOpenDialog(frame);
                        if (ret == JFileChooser.APPROVE_OPTION) {
                            // The old document is closed before the new one is opened.
                            viewer.closeFile(); // close old
                            String file = jfc.getSelectedFile().getAbsolutePath();// open new
                            viewer.openFile(file);

                            // enable menu
                            enableIfNotEmpty(viewer.getObjectReader().getObjectReader(), showXRefStreamDicts);

                            // The field is cleared and the page reset to 1, in that order, so
                            // updateDisplay's empty-field fallback decodes page 1 of the new file.
                            page.setText("");
                            currentPage[0] = 1;
                            updateDisplay.run();
                        }
                    } catch (Exception ex) {
                        throw new RuntimeException(ex);
                    }
                });

                // Set size -> center window -> show -> listen for close
                frame.setSize(1200, 800);
                // A null reference component centres the frame on the screen.
                frame.setLocationRelativeTo(null);
                frame.setVisible(true);
                // The close listener is attached only after the frame is shown.
                frame.addWindowListener(new CloseHandler(Inspector.this, viewer));

                // Open the file if we have been passed it on setup
                if (targetOpenOnStart != null && !targetOpenOnStart.isBlank()) {
                    try {
                        // Repeats the Open steps without closing a file, because none is open yet.
                        viewer.openFile(targetOpenOnStart);
                        enableIfNotEmpty(viewer.getObjectReader().getObjectReader(), showXRefStreamDicts);

                        page.setText("");
                        currentPage[0] = 1;
                        updateDisplay.run();
                    } catch (Exception exception) {
                        throw new RuntimeException(exception);
                    }
                }

                // open files dropped onto the window
                frame.setTransferHandler(new DropFileHandler(Inspector.this, viewer, showXRefStreamDicts, page, currentPage, updateDisplay));

                try {
                    // Runs synchronously on the event dispatch thread after the window is visible;
                    // any failure, network or parsing, is only printed to standard error.
                    UpdateChecker.checkForUpdates(frame);
                } catch (Exception e) {
                    System.err.println("Failed to check for updates. " + ExceptionFormatter.format(e));
                }
            } catch (Exception e) {
                // A failure anywhere in the build is shown in a dialog and then rethrown.
                final String errorMsg = e.getMessage();
                JOptionPane.showMessageDialog(null, errorMsg, "An error has occurred!", JOptionPane.ERROR_MESSAGE);
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * Creates a new JButton with the provided image and tooltip
     *
     * @param imagePath path to image in jars resources
     * @param tooltip tooltip for button
     * @return the icon button
     */
    static JButton createIconButton(final String imagePath, final String tooltip) {
        // Resource paths are resolved against this class, for example the
        // "/org/jpedal/inspector/start.gif" entries above.
        final ImageIcon startIcon = new ImageIcon(Objects.requireNonNull(Inspector.class.getResource(imagePath))); // fail fast if the resource is missing

        final JButton button = new JButton(startIcon);
        button.setOpaque(false);
        button.setBorderPainted(false);
        button.setFocusable(false);
        button.setToolTipText(tooltip);
        button.addMouseListener(new HandCursorListener());

        // pressed icon: the image painted just within a border
        final BufferedImage darkImage = new BufferedImage(startIcon.getIconWidth() + 2, startIcon.getIconHeight() + 2, BufferedImage.TYPE_INT_ARGB);
        // The pressed icon is the image drawn at offset (1,1) on a canvas two pixels larger, with
        // a transparent one-pixel margin; a 16x16 icon gives an 18x18 pressed image, so the
        // picture shifts while pressed.
        final Graphics2D g2d = (Graphics2D) darkImage.getGraphics();
        g2d.drawImage(startIcon.getImage(), 1, 1, null); //set one pixel border
        g2d.dispose();
        button.setPressedIcon(new ImageIcon(darkImage));

        return button;
    }

    /**
     * Each entry becomes one label row in the About dialog, and single spaces make blank rows.
     */
    private static final String[] aboutLines = new String[]{
            windowTitle,
            " ",
            "Inspect, analyze, and debug PDF files.",
            " ",
            "This software is provided free of charge \"as is\",",
            "without warranty of any kind, express or implied.",
            "Use of this software is at your own risk.",
            " ",
            "Copyright (c) 1997-2026 Example Software.",
            "All rights reserved.",
            " ",
            "No part of this software may be reproduced,",
            "distributed, or modified without prior ",
            "written permission from Example Software.",
            " ",
            "Example Software has been developing Java software",
            "for working with PDF files since 1999.",
            " "
    };

    /**
     * Enables the item only when the reader returns a non-null, non-empty xref object list;
     * otherwise it is disabled.
     */
    static void enableIfNotEmpty(ObjectList dict, JMenuItem menuItem) {
        List l = dict.getXRefObjects();
        menuItem.setEnabled(l != null && !l.isEmpty());
    }
}
