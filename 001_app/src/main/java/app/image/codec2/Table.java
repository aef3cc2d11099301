/*
 * Holder for a count and an untyped list of entries that starts empty.
 */
package app.image.codec2;

import java.util.ArrayList;
import java.util.List;

final class Table {
    int count;
    List entries = new ArrayList();

    Table() {
    }
}
