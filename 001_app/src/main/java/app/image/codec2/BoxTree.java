/*
 * Builds the box tree for one encoded image file and serializes it, followed by the item data
 * section. reset wires a fixed layout: metaBox and rootBox sit at the top level, and rootBox holds
 * the handler, colour, location, info and property boxes, with propertyLookup and referenceBox
 * under the property list. Callers create items with newItemInfo and attach properties, each
 * stored in propertyLookup and referenced from referenceBox by its 1-based position. Item payload
 * bytes go into locationBox. writeTo must come last, because item data offsets are only known once
 * every box before the data has been written.
 */
package app.image.codec2;

import image.decode.ByteStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

final class BoxTree {
    private final List boxes = new ArrayList();
    private EmptyBox rootBox = new EmptyBox();
    private IndexBox metaBox = new IndexBox();
    private HandlerBox handlerBox = new HandlerBox();
    private SizeBox colourBox = new SizeBox();
    private PropertyListBox propertyBox = new PropertyListBox();
    private PropertyLookup propertyLookup = new PropertyLookup();
    private ItemReferenceBox referenceBox = new ItemReferenceBox();
    private ItemListBox dataBox;
    private ItemInfoBox infoBox;
    private ItemLocationBox locationBox = new ItemLocationBox();
    /**
     * Item info entries keyed by item id, used by nextItemId to find a free id and emptied by
     * reset.
     */
    private final Map itemInfos;

    /**
     * The objects set here are replaced by reset, which must run before any other method, because
     * only reset attaches children to rootBox and fills boxes.
     */
    BoxTree() {
        new PropertyContainerBox();
        dataBox = new ItemListBox();
        infoBox = new ItemInfoBox();
        itemInfos = new HashMap();
    }

    final void reset() {
        boxes.clear();
        metaBox = new IndexBox();
        handlerBox = new HandlerBox();
        rootBox = new EmptyBox();
        propertyLookup = new PropertyLookup();
        referenceBox = new ItemReferenceBox();
        infoBox = new ItemInfoBox();
        locationBox = new ItemLocationBox();
        // dataBox stays null until addProperties first needs it, so the tree only holds one when
        // properties were added.
        dataBox = null;
        propertyBox = new PropertyListBox();
        colourBox = new SizeBox();

        rootBox.addChild(this.handlerBox);
        rootBox.addChild(this.colourBox);
        rootBox.addChild(this.locationBox);
        rootBox.addChild(this.infoBox);
        rootBox.addChild(propertyBox);
        propertyBox.addChild(propertyLookup);
        propertyBox.addChild(referenceBox);
        itemInfos.clear();
        // boxes fixes the top-level write order: metaBox first, then rootBox.
        boxes.add(metaBox);
        boxes.add(rootBox);
    }

    final void writeTo(ByteStore byteStore) {
        Iterator it = this.boxes.iterator();
        while (it.hasNext()) {
            Box box = (Box) it.next();
            // clearFlags runs right before write so that each box's version and field choices
            // reflect everything added since reset.
            box.clearFlags();
            box.write(byteStore);
        }
        // Runs only after every box is written: writeData appends the item payloads and then
        // patches the table that ItemLocationBox.write reserved, using the offset that write
        // recorded.
        locationBox.writeData(byteStore);
    }

    final void setBrand(int i) {
        //heic brand
        metaBox.kind = 0x68656963;
        metaBox.reserved = 0;
        metaBox.addEntry(0x6D696631);
        metaBox.addEntry(0x68656963);
    }

    /**
     * Returns the smallest positive id not held by any entry, for example 3 when ids 1 and 2
     * exist; each candidate id rescans all entries.
     */
    private int nextItemId() {
        int id = 1;
        while (true) {
            boolean found = false;

            Iterator it = itemInfos.keySet().iterator();
            while (it.hasNext()) {
                Integer itemIdInt = (Integer) it.next();

                ItemInfoEntryBox box = (ItemInfoEntryBox) itemInfos.get(itemIdInt);
                if (box.itemId == id) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                return id;
            }
            id++;
        }
    }

    final ItemInfoEntryBox newItemInfo(int itemType) {
        int nextItemId = nextItemId();
        ItemInfoEntryBox entry = new ItemInfoEntryBox();
        entry.itemId = nextItemId;
        entry.isPrimary = false;
        entry.itemType = itemType;
        // The entry is kept in itemInfos for id lookup and also attached to infoBox so that it is
        // written.
        itemInfos.put(nextItemId, entry);
        infoBox.addChild(entry);
        return entry;
    }

    final void addImageSize(int itemId, int width, int height) {
        PairBox pairBox = new PairBox();
        pairBox.first = width;
        pairBox.second = height;
        int index = propertyLookup.addChild(pairBox);
        // The reference level is the property's position plus 1, the 1-based form that
        // PropertyLookup.findProperty turns back into an index; the size property is referenced
        // with enabled false, while the other properties set it true.
        Flag flag = new Flag();
        flag.enabled = false;
        flag.level = index + 1;
        referenceBox.addReference(itemId, flag);
    }

    final void addCrop(int itemId, int width, int height, int alignedWidth, int alignedHeight) {
        MatrixBox crop = new MatrixBox();
        // Width and height are stored over a denominator of 1.0, while the offsets below use a
        // denominator of 2.
        crop.matrixA = width;
        crop.matrixB = 1.0f;
        crop.matrixC = height;
        crop.matrixD = 1.0f;
        // Offset is the gap between the visible and aligned centres in halves, for example width
        // 101 against 104 gives -3/2.
        crop.matrixE = width - alignedWidth;
        crop.matrixF = 2;
        crop.matrixG = height - alignedHeight;
        crop.matrixH = 2;
        int index = propertyLookup.addChild(crop);
        Flag flag = new Flag();
        flag.enabled = true;
        flag.level = index + 1;
        referenceBox.addReference(itemId, flag);
    }

    final void addPixelAspect(int itemId, int columns, int rows) {
        OffsetBox aspect = new OffsetBox();
        aspect.first = columns;
        aspect.second = rows;
        int index = propertyLookup.addChild(aspect);
        Flag flag = new Flag();
        flag.enabled = true;
        flag.level = index + 1;
        referenceBox.addReference(itemId, flag);
    }

    /**
     * Must run for an item before appendNalUnit or setHevcConfig, which look this box up through
     * the item's references.
     */
    final void addHevcConfig(int itemId) {
        HevcConfigBox config = new HevcConfigBox();
        int index = propertyLookup.addChild(config);
        Flag flag = new Flag();
        flag.enabled = true;
        flag.level = index + 1;
        referenceBox.addReference(itemId, flag);
    }

    final void appendNalUnit(int itemId, byte[] nal) {
        // findProperty returns null when the item has no config property, and the call below then
        // throws NullPointerException.
        HevcConfigBox box = (HevcConfigBox) propertyLookup.findProperty(itemId, referenceBox, 0x68766343);
        box.addNalUnit(nal);
    }

    final void appendData(int itemId, byte[] data) {
        // A length argument of 0 makes writeData copy the bytes with no length prefix;
        // appendDataFully passes data.length instead, so each of its chunks gets a 4-byte
        // big-endian size in front.
        locationBox.addChunkData(itemId, data, 0, 0);
    }

    final void setHevcConfig(int itemId, HevcParams hevcParams) {
        HevcConfigBox box = (HevcConfigBox) propertyLookup.findProperty(itemId, referenceBox, 0x68766343);
        box.setConfig(hevcParams);
    }

    final void appendDataFully(int itemId, byte[] data) {
        locationBox.addChunkData(itemId, data, 0, data.length);
    }

    final void addProperties(int itemId, int referenceType, List list) {
        // reset clears dataBox, so the first call after it creates the box and attaches it to the
        // tree.
        if (dataBox == null) {
            dataBox = new ItemListBox();
            rootBox.addChild(dataBox);
        }
        dataBox.addEntry(itemId, 0x63647363, list);
    }
}
