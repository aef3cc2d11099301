/*
 * Shows a window that lays out a PDF document's object graph as a tree, beginning with the
 * optional Info dictionary and the Root dictionary, and shows the selected object's bytes as
 * highlighted text on the right. buildDictionary reads a PdfObject's fields by reflection and
 * turns each field name into a key id and key type. It then recurses through the matching build
 * helpers into nested dictionaries, arrays and references, producing TreeNodeData nodes before any
 * Swing node exists. The constructor prepares the shared widgets, and show must then be called to
 * build the data, wrap the root in a DefaultMutableTreeNode and insert its first level. Selecting
 * a node that carries a reference sets currentStream, which loadStream, both dialog buttons and
 * the hex/raw and string toggles all read.
 */
package org.jpedal.inspector;

import app.image.AbstractImageWriter;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionListener;
import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextPane;
import javax.swing.JTree;
import javax.swing.SwingWorker;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;

import org.jpedal.utils.ErrorLog;
import org.jpedal.objects.pdf.PdfArray;
import org.jpedal.model.objects.PdfKeyPairIterator;
import org.jpedal.pdf.objects.PdfObject;
import org.jpedal.pdf.objects.PageObject;
import org.jpedal.model.objects.PdfTypes;
import org.jpedal.codec.FontSource;
import org.jpedal.io.ObjectList;
import org.jpedal.decode.ObjectRefParser;
import org.jpedal.decode.PdfStreamScanner;

/**
 * Holds one viewing session: the final fields are set once in the constructor, while
 * currentStream, worker and the two display flags change as the user interacts with the window.
 */
final class ObjectTreeFrame extends JFrame {

    /**
     * Resolves each dictionary before its fields are walked, and is handed to the stream and image
     * dialogs.
     */
    final FontSource store;
    /**
     * Taken from the store once, so all byte reads, reference lookups and the Info/Root queries go
     * through the same reader.
     */
    private final ObjectList reader;
    /**
     * Built over the same reader; renders an object's bytes into the text pane in the mode chosen
     * by the flags below.
     */
    private final PdfSyntaxHighlighter viewer;

    private final JTextPane textPane;
    private final JScrollPane textScroll;

    /**
     * Field names in this set are skipped while a dictionary is walked; it holds only "CS".
     */
    private final Set<String> ignoredKeys;
    /**
     * Object numbers of the dictionaries currently being built, innermost on top; buildDictionary
     * pushes and pops in pairs, and a number already present signals a cycle.
     */
    private final Deque<Integer> dictStack;

    private final String fileName;

    /**
     * Reference of the last selected node that had one; it is re-read whenever a display toggle
     * changes and is passed to both dialogs.
     */
    private String currentStream;
    /**
     * Latest decode task; loadStream cancels an unfinished one before starting the next, so only
     * the most recent task is left uncancelled.
     */
    private SwingWorker<?, ?> worker;
    /**
     * False by default, which matches the Hex button being selected at start.
     */
    private boolean rawMode;
    private boolean decodeStrings;

    /**
     * Both buttons start disabled, and the selection listener disables them again for nodes that
     * carry no reference.
     */
    final JButton showImageButton;
    final JButton decodeStreamButton;

    ObjectTreeFrame(final String fileName, final FontSource store) {
        super("Objects Tree Viewer");
        this.fileName = fileName;
        this.store = store;
        this.reader = store.getObjectReader();

        this.viewer = new PdfSyntaxHighlighter(reader);

        this.textPane = new JTextPane();
        this.textScroll = new JScrollPane(textPane, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
                JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

        this.ignoredKeys = Collections.singleton("CS");

        this.dictStack = new ArrayDeque<>();

        this.showImageButton = new JButton("Show Image");
        this.showImageButton.setEnabled(false);
        this.decodeStreamButton = new JButton("Decode Stream");
        this.decodeStreamButton.setEnabled(false);
    }

    /**
     * Builds the layout and the tree data on the calling thread, then shows the frame centred on
     * owner. buildDictionary recurses eagerly, so every dictionary reachable from Info and Root is
     * read before the window appears; an object reached through several paths is built once per
     * path.
     */
    final void show(final Frame owner) {
        textPane.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        textPane.setEditable(false);
        textScroll.setPreferredSize(new Dimension(700, 550));

        final JPanel textPanel = new JPanel();
        textPanel.setLayout(new BorderLayout());

        JRadioButton hexButton = new JRadioButton("Hex", true);
        JRadioButton rawButton = new JRadioButton("Raw");

        /* refresh when hex/raw changes */
        ActionListener modeListener = e -> {
            // Reading only the Raw button is enough because the group keeps exactly one of the two
            // selected.
            rawMode = rawButton.isSelected();
            loadStream(currentStream);
        };

        hexButton.addActionListener(modeListener);
        rawButton.addActionListener(modeListener);

        ButtonGroup hexRawGroup = new ButtonGroup();
        JPanel hexRawPanel = new JPanel();
        hexRawPanel.setLayout(new GridBagLayout());

        /* ******* group the hex and raw radio buttons together ****** */
        hexRawGroup.add(hexButton);
        hexRawGroup.add(rawButton);

        hexRawPanel.add(hexButton);
        hexRawPanel.add(rawButton);

        /* checkbox to toggle decoding of strings */
        JCheckBox decodeStrings = new JCheckBox("Decode Strings");
        decodeStrings.addActionListener(e -> {
            // The local check box shares the field's name, so this. is needed to set the flag and
            // not the widget.
            this.decodeStrings = decodeStrings.isSelected();
            loadStream(currentStream);
        });

        hexRawPanel.add(decodeStrings);

        textPanel.add(hexRawPanel, BorderLayout.LINE_START);

        JPanel buttons = new JPanel(new BorderLayout());

        // The dialogs read currentStream when the button is clicked, not when the listener is
        // made.
        decodeStreamButton.addActionListener(e ->
                StreamViewer.showStreamViewer(store, this, currentStream)
        );
        buttons.add(decodeStreamButton, BorderLayout.LINE_START);

        showImageButton.addActionListener(e ->
                ImageDialog.show(store, this, currentStream)
        );
        buttons.add(showImageButton, BorderLayout.LINE_END);

        textPanel.add(buttons, BorderLayout.LINE_END);

        final JPanel treePanel = new JPanel(new GridLayout(0, 1));
        final JScrollPane treeScroll = new JScrollPane(treePanel); /* display the tree in a scrollable view */
        treeScroll.getVerticalScrollBar().setUnitIncrement(6);
        treeScroll.getHorizontalScrollBar().setUnitIncrement(2);
        treeScroll.setPreferredSize(new Dimension(1000, 550));

        /* ---------------------------------------------------------
         * Build root node and populate it with the /Info	and /Root dictionaries
         * --------------------------------------------------------- */
        final TreeNodeData rootData = new TreeNodeData(new TreeItem(fileName, null)); /* root label = file name */

        final PdfObject info = reader.getInfo();
        // Info is optional and added only when present, while Root is always passed to
        // buildDictionary.
        if (info != null)
            rootData.addChild(buildDictionary("Info", info));

        final PdfObject root = reader.getRoot();
        rootData.addChild(buildDictionary("Root", root));

        /* model for the tree */
        final DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode(rootData);
        final ObjectTreeModel treeModel = new ObjectTreeModel(rootNode);

        // Only the root's direct children become Swing nodes here; deeper TreeNodeData children
        // stay in the data until they are inserted later.
        refreshChildren(rootNode, treeModel);

        final JTree tree = new JTree(treeModel);
        // The expand listener gets this frame and the model so it can change a node's children
        // before the node opens.
        tree.addTreeWillExpandListener(new ExpandListener(this, treeModel));

        tree.addTreeSelectionListener(e -> {
            DefaultMutableTreeNode selected = (DefaultMutableTreeNode) tree.getLastSelectedPathComponent();
            if (selected == null) return;

            final TreeNodeData data = (TreeNodeData) selected.getUserObject();
            // A non-null ref marks a node built from an object reference; only those load bytes
            // and start a decode task, while other nodes just show their label.
            if (((TreeItem) data.item).ref != null) {
                currentStream = ((TreeItem) data.item).ref;
                loadStream(currentStream);
            } else {
                textPane.setText(((TreeItem) data.item).label);
                showImageButton.setEnabled(false);
                decodeStreamButton.setEnabled(false);
            }

            // Each selection resets the text view to the top-left, whether new bytes were loaded
            // or only a label.
            textScroll.getViewport().setViewPosition(new Point(0, 0));
            textPane.setCaretPosition(0);
        });

        treePanel.add(tree);

        /* panel for the text view */
        final JPanel rightPanel = new JPanel();
        rightPanel.setLayout(new BorderLayout());
        rightPanel.add(textScroll, BorderLayout.CENTER);
        rightPanel.add(textPanel, BorderLayout.SOUTH); /* toggle buttons under the text */

        /* split pane: tree on left, text on right */
        final JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, treeScroll, rightPanel);
        // The divider starts 600 px from the left, and a resize weight of 0.5 shares any extra
        // width equally between tree and text.
        splitPane.setDividerLocation(600);
        splitPane.setOneTouchExpandable(false);
        splitPane.setResizeWeight(0.5);
        splitPane.setDividerSize(10);

        // Both sides keep at least 350 px, so the divider cannot hide either pane.
        treeScroll.setMinimumSize(new Dimension(350, 550));
        rightPanel.setMinimumSize(new Dimension(350, 550));
        add(splitPane);
        setMinimumSize(new Dimension(750, 400));

        pack();
        setResizable(true);
        // DISPOSE_ON_CLOSE releases only this frame when it is closed.
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        setLocationRelativeTo(owner);
        setVisible(true);
    }

    /**
     * Reads the object's bytes, trims everything after the last endobj keyword, hands the result
     * to the highlighter with the current mode flags, and then restarts the background decode for
     * key.
     */
    private void loadStream(final String key) {
        byte[] stream = reader.readObjectBytes(key);

        /* Find the last 'endobj' keyword and trim anything after it. */
        final byte[] objAsBytes = stream;
        final byte[] endObjAsBytes = {'e', 'n', 'd', 'o', 'b', 'j'};
        int end = -1;

        // i is the last index where the six-byte keyword could start; an object shorter than six
        // bytes skips the search and end stays -1.
        int i = objAsBytes.length - endObjAsBytes.length;
        if (i >= 0) {
            final int keyLen = endObjAsBytes.length - 1;
            final byte b = endObjAsBytes[keyLen];
            // The search starts at the final byte of the data and looks for the keyword's last
            // byte, j.
            int keyIdx = i + keyLen;

            search:
            while (true) {
                /* scan backwards for the last byte of the keyword */
                while (keyIdx >= keyLen && objAsBytes[keyIdx] != b) {
                    keyIdx--;
                }
                // keyIdx must stay at or above 5 so that five bytes fit before the j; below that
                // no match is possible and the search stops.
                if (keyIdx < keyLen) {
                    break;
                }

                /* compare the remaining bytes backwards */
                int cmp = keyIdx - 1;
                final int stop = cmp - keyLen;
                int last = keyLen - 1;
                // Compares the five bytes before keyIdx with "endob" from right to left; on any
                // mismatch the next candidate j is searched one byte lower.
                while (cmp > stop) {
                    if (objAsBytes[cmp--] != endObjAsBytes[last--]) {
                        keyIdx--;
                        continue search;
                    }
                }
                // end is the index of the e. Example: for "1 0 obj<<>>endobj\n" (18 bytes) the j
                // is at 16, so end is 11 and 17 bytes are kept, which drops the trailing newline.
                end = stop + 1;
                break;
            }
        }

        int pos = end;
        // With no endobj found, the bytes are shown untrimmed.
        if (pos != -1) {
            byte[] temp = new byte[pos + endObjAsBytes.length];
            System.arraycopy(objAsBytes, 0, temp, 0, pos + endObjAsBytes.length);
            stream = temp;
        }

        // The text is updated first; the decode task below works only from the key.
        viewer.highlight(stream, textPane, rawMode, decodeStrings);

        /* Cancel any in-progress background task */
        if (worker != null && !worker.isDone()) {
            worker.cancel(true);
        }


        // The new task gets this frame and the same key that was just displayed.
        worker = new StreamDecodeWorker(this, key);
        worker.execute();
    }

    /* Builds a tree node for a PDF dictionary. */
    private TreeNodeData buildDictionary(final String key, final PdfObject obj) {
        /* ----------------------------------------------------------
         * 1) Register the object with the store.
         * ---------------------------------------------------------- */
        store.resolveObject(obj);

        // title serves as both part of the label and the node's ref, so selecting a dictionary
        // node loads this object's own bytes.
        final String title = obj.getObjectRef();
        final int subtypeIndex = obj.getConstant(608780341); /* use the value under this key if set, otherwise the object type */
        final String stringValue;

        // -1 means the value under that key is not set, so the label falls back to the object
        // type's name.
        if (subtypeIndex == -1) {
            stringValue = PdfTypes.typeName(obj.getObjectType());
        } else {
            stringValue = PdfTypes.typeName(subtypeIndex);
        }

        final String label;
        // The array helpers pass a null key, so the entries they create are labelled by their
        // reference alone.
        if (key == null) {
            label = title + " -> Dictionary of type: /" + stringValue; /* if not in a dictionary display the title only */
        } else {
            label = "/" + key + ": " + title + " -> Dictionary of type: /" + stringValue;
        }

        final TreeNodeData node = new TreeNodeData(new TreeItem(label, title)); /* wrap everything in a TreeItem and insert it into a node */

        /* ----------------------------------------------------------
         * 2) Prevent infinite recursion caused by cyclic references.
         *    Track the object numbers of all dictionaries on the stack.
         * ---------------------------------------------------------- */
        final int objNum = obj.getObjectNumber();
        // Only ancestors are on the stack, so an object reached again through a sibling branch is
        // built again, while one already on the current path gets a label-only node with no
        // children.
        if (dictStack.contains(objNum)) {
            /* Cycle detected - stop descending further */
            return node;
        }
        // The push sits after the cycle check, so the early return above leaves the stack
        // unchanged; the matching pop is at the end of this method.
        dictStack.push(objNum);

        /* ----------------------------------------------------------
         * 3) Collect the fields of the whole class hierarchy.
         * ---------------------------------------------------------- */
        final Map<String, Field> fields = new TreeMap<>();

        // Walks from the concrete class up to, but not including, Object. putIfAbsent keeps the
        // subclass field when a superclass declares one with the same name, and the TreeMap orders
        // children alphabetically by field name.
        for (Class<?> clazz = obj.getClass(); clazz != Object.class; clazz = clazz.getSuperclass()) {
            for (final Field f : clazz.getDeclaredFields()) {
                fields.putIfAbsent(f.getName(), f);
            }
        }

        for (final Field field : new ArrayList<>(fields.values())) {
            // Private fields are opened here so that the type 40 branch can read them with
            // field.get.
            field.setAccessible(true); /* allow access to private fields */
            final String name = field.getName();
            if (PdfTypes.isHidden(name) ||
                    ignoredKeys.contains(name)) {
                continue;
            }

            final byte[] nameBytes = name.getBytes();
            // The field name's bytes give the key id used by every accessor below, and the key's
            // type for this object type picks a branch; -1 means the key does not apply, so the
            // field is skipped.
            int keyId = PdfTypes.keyId(0, nameBytes.length, nameBytes);
            final int keyType = PdfTypes.keyTypeOf(keyId, obj.getObjectType());

            if (keyType == -1) {
                continue;
            }

            // Each branch reads the value through the accessor for its type and skips the field on
            // null, or on empty for dictionaries, PdfArrays and strings; nested values become
            // child nodes and scalars become leaf items.
            switch (keyType) {
                case 1:
                // Types 1 and 5 are handled alike: both recurse into the dictionary held under the
                // key.
                case 5: {
                    PdfObject val = obj.getDictionary(keyId);
                    if (val == null || val.size() == 0)
                        continue;
                    node.addChild(buildDictionary(name, val));
                    break;
                }
                case 2: {
                    PdfObject val = obj.getDictionary(keyId);
                    if (val == null || val.size() == 0)
                        continue;
                    // The owning object is passed along so that referenced values created inside
                    // take its type and generation.
                    node.addChild(buildKeyPairs(name, val, obj));
                    break;
                }
                case 14:
                    // Key arrays go to buildRefStringArray, which looks each reference up through
                    // readRef; type 20 below uses buildStringArray, which derives one key id from
                    // the field name.
                    byte[][] refs = obj.getKeyArray(keyId);
                    if (refs == null)
                        continue;
                    node.addChild(buildRefStringArray(name, refs, obj));
                    break;
                case 20:
                    refs = obj.getRefStringArray(keyId);
                    if (refs == null)
                        continue;
                    node.addChild(buildStringArray(name, refs, obj));
                    break;
                case 9:
                    int[] intVals = obj.getIntArray(keyId);
                    if (intVals == null)
                        continue;
                    node.addChild(buildIntArray(name, intVals));
                    break;
                case 10:
                    float[] floatVals = obj.getFloatArray(keyId);
                    if (floatVals == null)
                        continue;
                    node.addChild(buildFloatArray(name, floatVals));
                    break;
                case 12:
                    boolean[] boolVals = obj.getBooleanArray(keyId);
                    if (boolVals == null)
                        continue;
                    node.addChild(buildBooleanArray(name, boolVals));
                    break;
                case 16: {
                    double[] dVals = obj.getDoubleArray(keyId);
                    if (dVals == null)
                        continue;
                    node.addChild(buildDoubleArray(name, dVals));
                    break;
                }
                case 18: {
                    PdfArray val = obj.getArray(keyId);
                    if (val == null || val.size() == 0)
                        continue;
                    node.addChild(buildPdfArray(name, val, obj));
                    break;
                }
                case 22:
                    Object[] objVals = obj.getObjectArray(keyId);
                    if (objVals == null)
                        continue;
                    // The key id goes along so appendValue can apply the required-key checks to
                    // each element.
                    node.addChild(buildObjectArray(name, keyId, objVals));
                    break;
                case 4:
                    String sVal = obj.getStringValue(keyId);
                    if (sVal == null || sVal.isEmpty())
                        continue;
                    node.addItem(new TreeItem("/" + name + ": " + sVal, null));
                    break;
                case 25:
                    sVal = obj.getTextValue(keyId);
                    if (sVal == null || sVal.isEmpty())
                        continue;
                    node.addItem(new TreeItem("/" + name + ": " + sVal, null));
                    break;
                case 30:
                    // A name string is preferred; otherwise the type name of the constant under
                    // the key is shown, but never the "Unknown" name or an empty one.
                    sVal = obj.getName(keyId);

                    if (sVal != null && !sVal.isEmpty()) {
                        node.addItem(new TreeItem("/" + name + ": /" + sVal, null));
                    } else {
                        sVal = PdfTypes.typeName(obj.getConstant(keyId));
                        if (sVal != null && !"Unknown".equals(sVal) && !sVal.isEmpty()) {
                            node.addItem(new TreeItem("/" + name + ": /" + sVal, null));
                        }
                    }
                    break;
                case 3:
                    // This one key id is read as a name and labelled /Subtype; continue acts like
                    // break here because nothing follows the switch in the loop.
                    if (keyId == 1147962727) {
                        sVal = obj.getName(1147962727);
                        if (sVal != null && !"Unknown".equals(sVal))
                            node.addItem(new TreeItem("/Subtype: " + sVal, null));
                        continue;
                    }
                    sVal = PdfTypes.typeName(obj.getConstant(keyId));
                    if (sVal != null && !"Unknown".equals(sVal))
                        node.addItem(new TreeItem("/" + name + ": " + sVal, null));
                    break;
                case 6:
                    int iVal = obj.getInt(keyId);
                    // Negative ints count as unset unless the key is required. For long and float
                    // values the cut-off also takes in zero, so 0 is hidden for those types but
                    // shown for ints.
                    if (!PdfTypes.isRequired(keyId) && iVal < 0)
                        continue;
                    node.addItem(new TreeItem("/" + name + ": " + iVal, null));
                    break;
                case 46:
                    long lVal = obj.getLong(keyId);
                    if (!PdfTypes.isRequired(keyId) && lVal <= 0)
                        continue;
                    node.addItem(new TreeItem("/" + name + ": " + lVal, null));
                    break;
                case 7:
                    float fVal = obj.getFloatNumber(keyId);
                    if (!PdfTypes.isRequired(keyId) && fVal <= 0)
                        continue;
                    node.addItem(new TreeItem("/" + name + ": " + fVal, null));
                    break;
                case 8:
                    boolean bVal = obj.getBoolean(keyId);
                    // Booleans are always listed, because every value is a real setting.
                    node.addItem(new TreeItem("/" + name + ": " + bVal, null));
                    break;
                case 40:
                    /* query the key through every accessor, then read the field itself */
                    obj.getBoolean(keyId);
                    obj.getBooleanArray(keyId);
                    obj.getRawValue(keyId);
                    obj.getDictionary(keyId);
                    obj.getDoubleArray(keyId);
                    obj.getFloatArray(keyId);
                    obj.getFloatNumber(keyId);
                    obj.getInt(keyId);
                    obj.getIntArray(keyId);
                    obj.getKeyArray(keyId);
                    obj.getLong(keyId);
                    obj.getArray(keyId);
                    obj.getName(keyId);
                    obj.getObjectArray(keyId);
                    obj.getRefStringArray(keyId);
                    obj.getStringValue(keyId);
                    obj.probe(keyId, 2);
                    obj.getTextValue(keyId);

                    // A non-null field value is shown through appendValue and the name-based
                    // fallbacks are skipped; a read failure is logged and the field is dropped.
                    try {
                        Object fieldValue = field.get(obj);
                        if (fieldValue != null) {
                            appendValue(node, name, keyId, fieldValue);
                            break;
                        }
                    } catch (IllegalAccessException e) {
                        ErrorLog.log(e, "Exception: " + e.getMessage());
                        continue;
                    }

                    // Null fields with these three names are read again through fixed key ids; any
                    // other name adds nothing.
                    switch (name) {
                        case "D":
                            node.addChild(buildPdfArray(name, obj.getArray(20), obj));
                            break;
                        case "H":
                            node.addItem(new TreeItem("/H: " + obj.getBoolean(24), null));
                            break;
                        case "JS":
                            sVal = obj.getTextValue(6691);
                            if (sVal != null)
                                node.addItem(new TreeItem("/JS: " + sVal, null));
                            break;
                    }
                    break;
                default:
                    // Key types without a branch are logged and skipped, so the remaining fields
                    // are still listed.
                    ErrorLog.warn("Unknown key: " + name);
                    break;
            }
        }

        // Entries held outside the typed fields are listed after them; values that parse as a
        // reference become subtrees through buildRefValue, and other values are shown as text
        // decoded with the platform default charset.
        Map<byte[], byte[]> secondaryKeys = obj.getExtraEntries();

        for (Map.Entry<byte[], byte[]> entry : secondaryKeys.entrySet()) {
            final byte[] extraKey = entry.getKey();
            final byte[] extraValue = entry.getValue();
            if (PdfStreamScanner.isReference(extraValue, 0)) {
                node.addChild(buildRefValue(obj, new String(extraKey), new String(extraValue)));
            } else {
                node.addItem(new TreeItem("/" + new String(extraKey) + ": " + new String(extraValue), null));
            }
        }

        // The pop must return this call's own number; a mismatch means pushes and pops fell out of
        // step, and it is raised as IllegalStateException.
        final int currentId = dictStack.pop();
        if (currentId != objNum) {
            throw new IllegalStateException("Expected " + objNum + " but found " + currentId);
        }

        return node;
    }

    /**
     * Turns a value read by reflection into tree content: non-empty PdfObjects recurse, byte
     * arrays become text, Object arrays are printed with deepToString, and numbers follow the same
     * required-or-positive rules as buildDictionary, with ints also accepting zero.
     */
    private void appendValue(TreeNodeData node, String name, int keyId, Object valueObj) {
        if (valueObj instanceof PdfObject) {
            PdfObject obj = (PdfObject) valueObj;

            // An empty PdfObject adds nothing at all, not even a label.
            if (obj.size() != 0) {
                node.addChild(buildDictionary(name, obj));
            }

        } else if (valueObj instanceof byte[]) {
            String value = new String((byte[]) valueObj);
            node.addItem(new TreeItem("/" + name + ": " + value, null));

        } else if (valueObj instanceof Object[]) {
            node.addItem(
                    new TreeItem("/" + name + ": " + Arrays.deepToString((Object[]) valueObj), null)
            );

        } else if (valueObj instanceof Integer v) {
            if (PdfTypes.isRequired(keyId) || v >= 0) {
                node.addItem(new TreeItem(
                        "/" + name + ": " + v, null));
            }

        } else if (valueObj instanceof Float v) {
            if (PdfTypes.isRequired(keyId) || v > 0) {
                node.addItem(new TreeItem(
                        "/" + name + ": " + v, null));
            }

        } else if (valueObj instanceof Long v) {
            if (PdfTypes.isRequired(keyId) || v > 0) {
                node.addItem(new TreeItem(
                        "/" + name + ": " + v, null));
            }

        } else {
            // Any other type is shown through its toString.
            node.addItem(new TreeItem("/" + name + ": " + valueObj.toString(), null));
        }
    }

    /**
     * Adds one leaf per element in array order under a "/key: Array" node; an empty array still
     * yields the labelled parent node.
     */
    private static TreeNodeData buildBooleanArray(String key, boolean[] values) {
        final TreeNodeData node = new TreeNodeData(new TreeItem("/" + key + ": " + "Array", null));

        for (final boolean value : values) {
            node.addItem(new TreeItem(String.valueOf(value), null));
        }

        return node;
    }

    /**
     * Same shape as buildBooleanArray, for int values.
     */
    private static TreeNodeData buildIntArray(String key, int[] values) {
        final TreeNodeData node = new TreeNodeData(new TreeItem("/" + key + ": " + "Array", null));

        for (final int value : values) {
            node.addItem(new TreeItem(String.valueOf(value), null));
        }

        return node;
    }

    /**
     * Same shape as buildBooleanArray, for float values printed with String.valueOf.
     */
    private static TreeNodeData buildFloatArray(String key, float[] values) {
        final TreeNodeData node = new TreeNodeData(new TreeItem("/" + key + ": " + "Array", null));

        for (final float value : values) {
            node.addItem(new TreeItem(String.valueOf(value), null));
        }

        return node;
    }

    /**
     * Same shape as buildBooleanArray, for double values.
     */
    private static TreeNodeData buildDoubleArray(String key, double[] values) {
        final TreeNodeData node = new TreeNodeData(new TreeItem("/" + key + ": " + "Array", null));

        for (final double value : values) {
            node.addItem(new TreeItem(String.valueOf(value), null));
        }

        return node;
    }

    /**
     * Every element goes through appendValue with the array's own key name and id, so each
     * element's label repeats the array key.
     */
    private TreeNodeData buildObjectArray(String key, int keyId, Object[] values) {
        final TreeNodeData node = new TreeNodeData(new TreeItem("/" + key + ": " + "Array", null));

        for (final Object value : values) {
            appendValue(node, key, keyId, value);
        }

        return node;
    }

    private TreeNodeData buildStringArray(String key, byte[][] refs, PdfObject obj) {
        final TreeNodeData node = new TreeNodeData(new TreeItem("/" + key + ": " + "Array", null));

        final byte[] keyAsBytes = key.getBytes();
        // One key id is derived from the field name and used for every referenced entry in the
        // array.
        final int keyId = PdfTypes.keyId(0, keyAsBytes.length, keyAsBytes);

        for (final byte[] ref : refs) {
            final String stringRef = new String(ref);
            // Entries that do not parse as a reference are shown as plain text.
            if (!PdfStreamScanner.isReference(ref, 0)) {
                node.addItem(new TreeItem(stringRef, null));
            } else {
                // Referenced objects take the parent's type and generation and are built without a
                // key, so they are labelled by reference.
                final PdfObject obj0 = createObject(keyId, stringRef, obj.getObjectType(), obj.getGeneration());
                node.addChild(buildDictionary(null, obj0));
            }
        }

        return node;
    }

    /**
     * Like buildStringArray, but each reference gets its own key id, computed from the bytes
     * readRef returns for it starting at index 1, or -1 when readRef gives null.
     */
    private TreeNodeData buildRefStringArray(String key, byte[][] refs, PdfObject obj) {
        final TreeNodeData node = new TreeNodeData(new TreeItem("/" + key + ": " + "Array", null));

        for (final byte[] ref : refs) {
            final String stringRef = new String(ref);
            if (!PdfStreamScanner.isReference(ref, 0)) {
                node.addItem(new TreeItem(stringRef, null));
            } else {
                byte[] refData = reader.readRef(stringRef);
                int keyId = -1;
                if (refData != null) {
                    keyId = PdfTypes.keyId(1, refData.length - 1, refData);
                }
                final PdfObject obj0 = createObject(keyId, stringRef, obj.getObjectType(), obj.getGeneration());
                node.addChild(buildDictionary(null, obj0));
            }
        }

        return node;
    }

    private TreeNodeData buildPdfArray(String key, PdfArray array, PdfObject obj) {
        final TreeNodeData node = new TreeNodeData(new TreeItem("/" + key + ": " + "Array", null));

        final byte[] keyAsBytes = key.getBytes();

        // The labelled node is returned even for a null array, so the caller always gets a child.
        if (array == null) return node;

        while (array.hasMore()) {
            // Each entry is first inspected with nextBytes(false) to test for a reference, then
            // read as text with nextString(true).
            final byte[] ref = array.nextBytes(false);
            if (!PdfStreamScanner.isReference(ref, 0)) {
                node.addItem(new TreeItem(array.nextString(true), null));
            } else {
                final String stringRef = array.nextString(true);
                byte[] refData = reader.readRef(stringRef);
                final int keyId;
                // The key id comes from the referenced data when readRef finds it, otherwise from
                // the array's own key name.
                if (refData != null) {
                    keyId = PdfTypes.keyId(1, refData.length - 1, refData);
                } else {
                    keyId = PdfTypes.keyId(0, keyAsBytes.length, keyAsBytes);
                }
                final PdfObject obj0 = createObject(keyId, stringRef, obj.getObjectType(), obj.getGeneration());
                node.addChild(buildDictionary(null, obj0));
            }
        }

        return node;
    }

    /**
     * Lists every pair of a key-pairs dictionary; plain values become leaves, and references are
     * expanded by the type of the parent key name: type 1 resolves and recurses, type 40 goes
     * through buildRefValue, and any other type shows the reference text.
     */
    private TreeNodeData buildKeyPairs(String key, PdfObject pairs, PdfObject parent) {
        final PdfKeyPairIterator iterator = pairs.getKeyPairs(); /* iterate over the key/value pairs of the object */
        final String name = pairs.getObjectRef();
        // The node's ref is this object's reference, so selecting it loads the dictionary's bytes.
        final TreeNodeData node = new TreeNodeData(new TreeItem("/" + key + ": " + name + " -> Key Pairs Dictionary", name)); /* build the label: "/Key: " followed by the object name */

        /* the type of the key decides how referenced values are shown */
        final byte[] keyAsBytes = key.getBytes();
        int keyId = PdfTypes.keyId(0, keyAsBytes.length, keyAsBytes);
        final int keyType = PdfTypes.typeOfId(keyId);

        iterator.reset(-1); /* go back to token = -1 */

        /* iterate through keyPairs and append to tree */
        while (true) {
            // The loop advances first and then tests hasMore, so a pair is read only after next
            // has moved onto it.
            iterator.next();
            if (!iterator.hasMore()) break;
            final String keyName = iterator.getKey();
            final String keyValue = iterator.getValueAsString();
            final byte[] valueBytes = iterator.getValue();

            if (!PdfStreamScanner.isReference(valueBytes, 0)) {
                node.addItem(new TreeItem("/" + keyName + ": " + keyValue, null)); /* not a reference so display as an item */
                continue;
            }

            switch (keyType) {
                case 1 -> {
                    byte[] refData = reader.readRef(keyValue);
                    int refKeyId = -1;
                    if (refData != null) {
                        refKeyId = PdfTypes.keyId(1, refData.length - 1, refData);
                    }
                    final PdfObject obj = createObject(refKeyId, keyValue, parent.getObjectType(), parent.getGeneration());
                    node.addChild(buildDictionary(keyName, obj));
                }
                case 40 -> {
                    node.addChild(buildRefValue(pairs, keyName, keyValue));
                }
                default -> node.addItem(new TreeItem("/" + keyName + ": " + keyValue, null));
            }
        }

        return node;
    }

    /**
     * Reads the referenced object's bytes and decides by its first value token. An array becomes
     * an array node, a dictionary not followed by stream is resolved and recursed into, and a
     * stream or any other value becomes a leaf whose ref is the reference, so selecting it loads
     * the bytes.
     */
    private TreeNodeData buildRefValue(final PdfObject pairs, final String keyName, final String keyValue) {
        final byte[] reference = reader.readObjectBytes(keyValue);
        try {
            int i = 0;

            /* skip to the first token that starts a value */
            for (; i < reference.length; i++) {
                // If no start token is found the index runs past the end, and the
                // ArrayIndexOutOfBoundsException that follows is caught below.
                i = PdfStreamScanner.skipSpace(reference, i);
                if (reference[i] == '<' || reference[i] == '[' ||
                        reference[i] == '/' || PdfStreamScanner.isReference(reference, i) ||
                        PdfStreamScanner.isNumber(reference, i)) {
                    break;
                }
            }

            final int refType = i;

            // refType is the index of the first value token, and the array test starts there.
            if (PdfStreamScanner.isRefArray(reference, refType)) {
                TreeNodeData node = new TreeNodeData(new TreeItem("/" + keyName + ": " + keyValue + " -> Array", keyValue));
                ObjectRefParser parser = new ObjectRefParser(reader, refType, reference);
                // Parsing into a throwaway PdfObject is done only to fill the parser's value list.
                parser.readArray(new PdfObject(keyValue), -1);
                byte[][] values = parser.getValues().toArray(new byte[0][0]);
                // An array with no values yields the labelled node with no children.
                if (values.length == 0) return node;

                PdfArray array = new PdfArray(values);
                while (array.hasMore()) {
                    byte[] ref = array.nextBytes(false);

                    if (!PdfStreamScanner.isReference(ref, 0)) {
                        node.addItem(new TreeItem(array.nextString(true), null));
                    } else {
                        String value = array.nextString(true);
                        final PdfObject obj = createObject(pairs.getGeneration(), value, pairs.getObjectType(), pairs.getGeneration());
                        node.addChild(buildDictionary(keyName, obj));
                    }
                }

                return node;
            }

            // Only a "<<" start is treated as a dictionary; any other token falls through to the
            // plain leaf at the end.
            if (reference[refType] == '<' && reference[refType + 1] == '<') {
                int validRef;
                // Skips past the whole dictionary token and any whitespace, then checks whether
                // the stream keyword comes next.
                final int contentStart = PdfStreamScanner.skipToken(reference, refType);
                final int endOfContent = PdfStreamScanner.skipSpace(reference, contentStart);

                int[] streamKeyword = {'s', 't', 'r', 'e', 'a', 'm'};

                // The bounds test keeps all six comparisons inside the array; when the data ends
                // too soon, validRef stays -1 and the object is treated as a plain dictionary.
                if (endOfContent + 5 < reference.length &&
                        reference[endOfContent] == streamKeyword[0] &&
                        reference[endOfContent + 1] == streamKeyword[1] &&
                        reference[endOfContent + 2] == streamKeyword[2] &&
                        reference[endOfContent + 3] == streamKeyword[3] &&
                        reference[endOfContent + 4] == streamKeyword[4] &&
                        reference[endOfContent + 5] == streamKeyword[5]) {
                    validRef = 1;
                } else {
                    validRef = -1;
                }

                // A dictionary without a stream is resolved through readRef and recursed into
                // under keyName; the key id is -1 when readRef gives null.
                if (validRef == -1) {
                    byte[] refData = reader.readRef(keyValue);
                    int keyType = -1;
                    if (refData != null) {
                        keyType = PdfTypes.keyId(1, refData.length - 1, refData);
                    }

                    final PdfObject obj = createObject(keyType, keyValue, pairs.getObjectType(), pairs.getGeneration());
                    return buildDictionary(keyName, obj);
                }

                // A stream object is kept as a leaf, and selecting it shows its bytes in the text
                // pane.
                return new TreeNodeData(new TreeItem("/" + keyName + ": " + keyValue, keyValue));
            }

            return new TreeNodeData(new TreeItem("/" + keyName + ": " + keyValue, keyValue));
        } catch (ArrayIndexOutOfBoundsException ex) {
            ErrorLog.log(ex, "Failed to build various value from ref: " + ex.getMessage());
            // The fallback node still carries the reference, so selecting it tries to load the
            // bytes.
            return new TreeNodeData(new TreeItem("Unknown object", keyValue));
        }
    }

    /**
     * Every created object is registered with the reader. When its value under this key matches
     * the given constant, it is replaced by a PageObject, which is registered as well, so
     * both objects end up added.
     */
    private PdfObject createObject(int keyId, String objRef, int type, int generation) {
        // keyId, type and generation go only to the factory, and the reference string names the
        // object that readObject fills.
        PdfObject obj = AbstractImageWriter.createObject(keyId, objRef, type, generation);
        reader.readObject(obj);
        if (obj.getConstant(608780341) == 540096309) {
            obj = new PageObject(objRef);
            reader.readObject(obj);
        }
        return obj;
    }


    /**
     * Replaces node's Swing children with one fresh node per TreeNodeData child, in list order.
     * Going through the model fires remove and insert events, so an attached JTree redraws; the
     * children of the inserted nodes are not added.
     */
    static void refreshChildren(final DefaultMutableTreeNode node, final DefaultTreeModel model) {
        // Removing index 0 until none are left avoids the index shifts that a forward loop over
        // the children would hit.
        while (node.getChildCount() > 0) {
            model.removeNodeFromParent((MutableTreeNode) node.getChildAt(0));
        }
        final TreeNodeData data = (TreeNodeData) node.getUserObject();
        for (int i = 0; i < data.children.size(); i++) {
            model.insertNodeInto(new DefaultMutableTreeNode(data.children.get(i)), node, i);
        }
    }

    /**
     * Clears node's children and inserts a single placeholder entry, so a DefaultTreeModel still
     * reports the node as having children and a JTree shows it as expandable.
     */
    static void showPlaceholder(final DefaultMutableTreeNode node, final DefaultTreeModel model) {
        while (node.getChildCount() > 0) model.removeNodeFromParent((MutableTreeNode) node.getChildAt(0));

        model.insertNodeInto(new DefaultMutableTreeNode(
                        new TreeNodeData("placeholder")),
                node, 0);
    }
}
