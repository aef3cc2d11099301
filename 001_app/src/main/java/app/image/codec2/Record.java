/*
 * Holds an id, flags, a 64-bit offset and a list of values.
 */
package app.image.codec2;

import java.util.ArrayList;
import java.util.List;

final class Record
{
    int id, flags;
    long offset;
    List values;

    Record()
    {
        values = new ArrayList();
    }
}
