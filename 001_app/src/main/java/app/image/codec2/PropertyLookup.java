/*
 * Holds the property boxes as children and finds one for an item by following that item's
 * reference levels into the child list.
 */
package app.image.codec2;

import java.util.Iterator;
import java.util.List;

final class PropertyLookup extends Box {
    PropertyLookup() {
        header = new BoxHeader();
        header.type = 0x6970636F;
    }

    /**
     * Walks the item's levels in order. A level above the child count ends the search with null,
     * level 0 is skipped, and any other level L reads child L-1; the first child with the config
     * box type is returned.
     */
    final Box findProperty(int itemId, ItemReferenceBox itemReferenceBox, int type) {
        List findReferences = itemReferenceBox.findReferences(itemId);
        if (findReferences == null) {
            return null;
        }
        PropertyLookup propertyLookup = this;
        List children = propertyLookup.children;
        Iterator it = findReferences.iterator();
        while (it.hasNext()) {
            Flag flag = (Flag) it.next();
            if (flag.level > children.size()) {
                return null;
            }
            int index = flag.level - 1;
            if (index < 0) {
                continue;
            } else {
                Box box = (Box) children.get(flag.level - 1);
                // always matches the hvcC box type
                if (box.header.type == 0x68766343) {
                    return box;
                }
            }
        }
        return null;
    }
}
