/*
 * Turns a BufferedImage into items in a BoxTree: one coded image item filled by a SliceEncoder
 * and, when auxData yields bytes, a second item that holds them and is linked to the image item.
 * The tree is reset once, in the constructor, so items from successive addImage calls share it.
 */
package app.image.codec2;

import app.tiff.TiffFile;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class ImageItemWriter {
    TiffFile auxData;
    private List slices;
    private Map itemMap;
    /**
     * tileColumns and tileRows add a pixel aspect property only when either one differs from 1.
     */
    int tileColumns = 1;
    int tileRows = 1;
    BoxTree boxTree;

    ImageItemWriter() {
        slices = new ArrayList();
        itemMap = new HashMap();
        boxTree = new BoxTree();
        boxTree.reset();
        itemMap.clear();
        slices.clear();
        new SliceEncoder();
    }

    final void addImage(BufferedImage bufferedImage) {
        boxTree.setBrand(1);
        ItemInfoEntryBox itemInfoEntryBox = boxTree.newItemInfo(0x68766331);
        int itemId = itemInfoEntryBox.itemId;
        SliceEncoder sliceEncoder = new SliceEncoder(itemId, this);
        slices.add(sliceEncoder);
        sliceEncoder.encode(bufferedImage);

        if (auxData != null) {
            byte[] data = TiffFile.getData(auxData);
            if (data != null) {
                itemInfoEntryBox = boxTree.newItemInfo(0x45786966);
                itemInfoEntryBox.isPrimary = true;
                if (itemInfoEntryBox.isPrimary) {
                    itemInfoEntryBox.header.flags = itemInfoEntryBox.header.flags | 1;
                } else {
                    itemInfoEntryBox.header.flags = itemInfoEntryBox.header.flags & -2;
                }
                // The extra item gets a property entry listing the image item id, and its bytes
                // are stored without a length prefix.
                int itemId2 = itemInfoEntryBox.itemId;
                List arrayList = new ArrayList();
                arrayList.add(Integer.valueOf(itemId));
                boxTree.addProperties(itemId2, 0x63647363, arrayList);
                boxTree.appendData(itemId2, data);
            }
        }
    }
}
