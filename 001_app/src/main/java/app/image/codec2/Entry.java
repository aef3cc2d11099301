/*
 * Holds one ItemListBox entry: a header whose type is the reference type, a source index, and a
 * list of target ids.
 */
package app.image.codec2;

import java.util.ArrayList;
import java.util.List;

final class Entry
{
    BoxHeader info;
    int index;
    List list;

    Entry()
    {
        info = new BoxHeader();
        list = new ArrayList();
    }
}
