/*
 * Holds a tag, a count and a list of items.
 */
package app.image.codec2;

import java.util.ArrayList;
import java.util.List;

final class Group
{
    int tag, count;
    List items = new ArrayList();
}
