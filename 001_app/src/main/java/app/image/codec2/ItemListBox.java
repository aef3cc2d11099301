/*
 * Collects reference entries through addEntry and serializes them as an 'iref' box. clearFlags
 * scans every source and target id and picks version 1 when any of them exceeds 16 bits. write
 * then uses that version to choose 2- or 4-byte ids, so clearFlags has to run after the last
 * addEntry and before write.
 */
package app.image.codec2;

import image.decode.ByteStore;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

final class ItemListBox extends Box
{
    private final List entries = new ArrayList();

    ItemListBox()
    {
        header = new BoxHeader();
        header.type = 0x69726566; // 'iref'
        header.extended = true;
    }

    @Override
    final void write(ByteStore out)
    {
        int i = header.beginBox(out);
        // size is the byte width of each id: 2 for version 0 and 4 otherwise.
        int size = header.version == 0 ? 2 : 4;
        for (Iterator iterator = entries.iterator(); iterator.hasNext(); )
        {
            Entry entry = (Entry)iterator.next();
            // The entry length covers its own 4-byte length, the 4-byte type and the 2-byte count
            // (10 bytes in all), plus the source and each target at size bytes. For example,
            // version 0 with three targets gives 10 + 4 * 2 = 18.
            out.writeInt(10 + (1 + entry.list.size()) * size);
            out.writeInt(entry.info.type);
            if (size == 2)
                out.writeShort(entry.index);
            else
                out.writeInt(entry.index);
            // The target count is always written as 16 bits, whatever the version.
            out.writeShort(entry.list.size());
            for (Iterator iterator1 = entry.list.iterator(); iterator1.hasNext(); )
            {
                Integer integer = (Integer)iterator1.next();
                if (size == 2)
                    out.writeShort(integer.intValue());
                else
                    out.writeInt(integer.intValue());
            }

        }

        // endBox receives the value that beginBox returned, so the two calls must bracket the
        // whole payload.
        header.endBox(out, i);
    }

    @Override
    final void clearFlags()
    {
        boolean flag = false;
        // Breaking out of label0 ends both loops at the first id above 65535. An empty entry list,
        // or ids all within 16 bits, leaves version 0.
        label0:
            for (Iterator iterator = entries.iterator(); iterator.hasNext();)
            {
                Entry entry = (Entry)iterator.next();
                if (entry.index <= 65535)
                {
                    for (Iterator iterator1 = entry.list.iterator(); iterator1.hasNext();)
                    {
                        Integer integer = (Integer)iterator1.next();
                        if(integer.intValue() <= 65535)
                            continue;
                        flag = true;
                        break label0;
                    }

                    continue;
                }
                flag = true;
                break;
            }

        header.version = (byte)(flag ? 1 : 0);
    }

    /**
     * i becomes the source index and j the reference type. The list is stored as given and must
     * hold Integer values, because write casts each element.
     */
    final void addEntry(int i, int j, List list)
    {
        Entry entry = new Entry();
        entry.info.type = j;
        entry.index = i;
        entry.list = list;
        entries.add(entry);
    }
}
