package org.jpedal.parser;

/**
 * The metrics a Type3 glyph gives with its d0 or d1 operator.
 */
final class ObjectTreeModel {

    /** the horizontal advance wx */
    int first;

    /** wy for d0, the height of the glyph box for d1 */
    int second;

    /** set by d1: the glyph has no colour of its own and is painted in the current fill */
    boolean flagged;

    /** reads wx wy (d0) or wx wy llx lly urx ury (d1); operand 0 is the one next to the operator */
    void readValues(final ContentParser parser) {
        final int count = parser.getCount();
        first = (int) parser.getFloat(count - 1);
        second = count >= 6 ? (int) (parser.getFloat(0) - parser.getFloat(2)) : (int) parser.getFloat(0);
    }

    void setOperator(final int operator) {
        flagged = operator == 25649;
    }
}
