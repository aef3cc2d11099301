package app.sound.synth;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A fixed run of elements with a cursor, standing for a pointer into an array of structs.
 */
final class IndexedList {

    final List<Object> items;
    int position;

    IndexedList(final int size) {
        // This holds size nulls, so put can set any index below size. set never grows the list.
        items = new ArrayList<>(Arrays.asList(new Object[size]));
    }

    /** the element at the cursor */
    Object current() {
        // position must lie in 0..size-1, or get throws.
        return items.get(position);
    }

    Object get(final int index) {
        return items.get(index);
    }

    void put(final int index, final Object item) {
        items.set(index, item);
    }
}
