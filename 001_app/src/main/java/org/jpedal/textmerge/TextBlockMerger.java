/*
 * Groups positioned words into line or column segments per orientation and then trims them.
 * mergeBlocks feeds each box through insertBlock, which joins it to the first nearby segment of
 * the same type (judged by isNear) or starts a new one, then lets mergeAdjacent fold the last
 * segment into earlier neighbours. Afterwards, spaces at either end are trimmed and the list is
 * published in results. Boxes are [x, y, w, h]; each segment keeps one end coordinate per word,
 * horizontal for types 0 and 1 and vertical for 2 and 3. addBlock and clearIndex keep a separate
 * per-type store that the merging code does not read.
 */
package org.jpedal.textmerge;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jpedal.utils.ErrorLog;

/**
 * Merges word segments into blocks
 */
final public class TextBlockMerger {

    /**
     * segments grouped by orientation
     */
    private Map blocksByType = new HashMap<>();
    /**
     * Per-type lists of boxes and texts filled by addBlock; clearIndex sets them to null and the
     * next add recreates them.
     */
    private Map rects = new HashMap<>();
    private Map texts = new HashMap<>();
    /**
     * Published segment lists per orientation; each entry is the same list object held in
     * blocksByType, so later inserts for that orientation show up here until clearPending drops
     * that map.
     */
    private Map results = new HashMap<>();

    private boolean dirty;

    /**
     * Appends bbox and text at matching positions of the two lists for type, so the i-th box pairs
     * with the i-th text.
     */
    public void addBlock(int type, int[] bbox, String text) {

        if (this.rects == null) {
            this.rects = new HashMap();
            this.texts = new HashMap();
        }
        ArrayList bboxes = (ArrayList) this.rects.get(type);
        ArrayList strs = (ArrayList) this.texts.get(type);

        if (bboxes == null) {
            bboxes = new ArrayList();
            this.rects.put(type, bboxes);
        }

        if (strs == null) {
            strs = new ArrayList();
            this.texts.put(type, strs);
        }

        bboxes.add(bbox);
        strs.add(text);
    }

    /**
     * Both arguments are ignored; the store is dropped and rebuilt lazily by addBlock.
     */
    public void clearIndex(Map rectIndex, Map textIndex) {
        this.rects = null;
        this.texts = null;
    }

    /**
     * boxes, types and words are read by the same index, so types and words need at least
     * boxes.length entries; every box goes into the list for orientation whatever its own type.
     */
    public void mergeBlocks(int[][] boxes, int[] types, String[] words, int orientation) {

        if (this.blocksByType == null) {
            this.blocksByType = new HashMap<>();
        }

        for (int i = 0; i != boxes.length; i++) {
            insertBlock(boxes[i], types[i], words[i], orientation);
        }

        // Fetched after inserting, so an orientation with no boxes still gets an empty list to
        // publish.
        ArrayList<Segment> blocks = (ArrayList<Segment>) this.blocksByType.computeIfAbsent(orientation, o -> new ArrayList<>());

        Set<Segment> toRemove = new HashSet<>();
        for (int i = 0; i != blocks.size(); i++) {
            Segment segment = blocks.get(i);

            //Find position to start/end
            String[] ds = segment.words;
            // Only words equal to a single space are treated as blank.
            int start = 0, end = ds.length - 1;
            for (; start < ds.length; start++) {
                if (!" ".equals(ds[start]))
                    break;
            }
            // A segment made only of spaces is marked rather than removed here, so the index i
            // stays valid during the loop.
            if (start == ds.length) {      //No non-empty words, remove block
                toRemove.add(segment);
                continue;
            } else {
                // Since start already found a non-blank word, end stops at or above it; index 0
                // needs no check here.
                for (; end > 0; end--)
                    if (!" ".equals(ds[end]))
                        break;
            }

            //No work needed
            if (start == 0 && end == ds.length - 1)
                continue;

            int[] bbox = segment.bounds;
            int type = segment.type;
            int[] s = segment.positions;
            String[] d = segment.words;
            switch (type) {
                case 0:
                case 1: {
                    int newX;
                    int newW;
                    // Each position is its word's end coordinate, so the new left edge is the end
                    // of the last dropped leading word; e.g. words space, ab, space with positions
                    // 15, 30, 35 give start 1, end 1, x 15, width 15 and positions [30].
                    if (start == 0) {
                        newX = bbox[0];
                    } else {     //Text is variable length, need to find starting point
                        newX = s[start - 1];
                    }
                    newW = s[end] - newX;

                    int[] newS = new int[end - start + 1];
                    String[] newD = new String[newS.length];
                    System.arraycopy(s, start, newS, 0, newS.length);
                    System.arraycopy(d, start, newD, 0, newS.length);

                    // bbox is changed in place and reused by the new Segment.
                    bbox[0] = newX;
                    bbox[2] = newW;
                    blocks.set(i, new Segment(bbox, type, newS, newD));

                    break;
                }
                // Same trim on the vertical axis, using y and height.
                case 2:
                case 3: {
                    int newY;
                    int newH;
                    if (start == 0) {
                        newY = bbox[1];
                    } else {     //Text is variable length, need to find starting point
                        newY = s[start - 1];
                    }
                    newH = s[end] - newY;

                    int[] newS = new int[end - start + 1];
                    String[] newD = new String[newS.length];
                    System.arraycopy(s, start, newS, 0, newS.length);
                    System.arraycopy(d, start, newD, 0, newS.length);

                    bbox[1] = newY;
                    bbox[3] = newH;
                    blocks.set(i, new Segment(bbox, type, newS, newD));
                    break;
                }
            }
        }

        // Removal happens after the loop; remove(Object) takes out the first element equal to each
        // marked segment.
        toRemove.forEach(blocks::remove);
        this.results.put(orientation, blocks);
    }

    /**
     * The orientation's list is created before the null check, so a null box still leaves an entry
     * in blocksByType.
     */
    private void insertBlock(int[] box, int type, String block, int orientation) {
        if (this.blocksByType == null) {
            this.blocksByType = new HashMap<>();
        }

        ArrayList<Segment> segments = (ArrayList<Segment>) this.blocksByType.computeIfAbsent(orientation, o -> new ArrayList<>());
        if (box == null)
            return;

        boolean needsSeparateSegment = true;

        // Only the first nearby segment of the same type is extended; later candidates are left to
        // mergeAdjacent.
        for (int i = 0; i != segments.size(); i++) {
            //If a subsegment's type != segment[i] type
            if (type != segments.get(i).getType()) {
                continue;
            }

            boolean merge = false;

            Segment segment = segments.get(i);

            int[] bbox = segment.bounds;
            int[] s = segment.positions;
            String[] d = segment.words;
            int x, w, y, h;
            switch (type) {
                case 0:      //LTOR
                    x = box[0];
                    w = box[2];
                    if (isNear(box, bbox, type)) {
                        int[] newS = new int[s.length + 1];
                        String[] newD = new String[d.length + 1];
                        // A box starting left of the segment is prepended, with its end clamped to
                        // the segment's left edge; e.g. box x 5, width 10 against segment x 12
                        // stores 12.
                        if (box[0] < bbox[0]) {      //If block is before block in terms of proximity
                            newS[0] = x + w > bbox[0] ? bbox[0] : x + w;
                            System.arraycopy(s, 0, newS, 1, s.length);

                            newD[0] = block;
                            System.arraycopy(d, 0, newD, 1, d.length);
                        } else {
                            // Otherwise the box is appended; if it starts inside the segment, the
                            // last word's end is pulled back to the box's x, written into the
                            // existing positions array before the copy.
                            if (x < bbox[0] + bbox[2])
                                s[s.length - 1] = x;
                            System.arraycopy(s, 0, newS, 0, s.length);
                            newS[newS.length - 1] = x + w;

                            System.arraycopy(d, 0, newD, 0, d.length);
                            newD[newD.length - 1] = block;
                        }
                        // mergeBounds writes the union into box and returns it, so the caller's
                        // array becomes the segment's bounds.
                        bbox = mergeBounds(bbox, box);
                        segments.set(i, new Segment(bbox, type, newS, newD));
                        merge = true;
                    }

                    break;
                // isNear always returns false for type 1, so this branch never merges and each
                // type-1 box becomes its own segment.
                case 1:     //RTOL
                    x = box[0];
                    w = box[2];
                    if (isNear(box, bbox, type)) {
                        int[] newS = new int[s.length + 1];
                        String[] newD = new String[d.length + 1];
                        if (box[0] < bbox[0]) {      //If block is before block in terms of proximity
                            newS[0] = x + w > bbox[0] ? bbox[0] : x + w;       //Prevent overlap
                            System.arraycopy(s, 0, newS, 1, s.length);

                            newD[0] = block;
                            System.arraycopy(d, 0, newD, 1, d.length);
                        } else {
                            if (x < bbox[0] + bbox[2])   //Prevent overlap
                                s[s.length - 1] = x;
                            System.arraycopy(s, 0, newS, 0, s.length);
                            newS[newS.length - 1] = x + w;

                            System.arraycopy(d, 0, newD, 0, d.length);
                            newD[newD.length - 1] = block;
                        }
                        bbox = mergeBounds(bbox, box);
                        segments.set(i, new Segment(bbox, type, newS, newD));
                        merge = true;
                    }
                    break;
                // The vertical types repeat the same steps using y and height.
                case 2:      //Next line is below
                    y = box[1];
                    h = box[3];
                    if (isNear(box, bbox, type)) {
                        int[] newS = new int[s.length + 1];
                        String[] newD = new String[d.length + 1];

                        if (box[1] < bbox[1]) {      //If block is before block in terms of proximity
                            // As in type 3, the unclamped result here is y + h.
                            newS[0] = y + h > bbox[1] ? bbox[1] : y + h;       //Prevent overlap
                            System.arraycopy(s, 0, newS, 1, s.length);

                            newD[0] = block;
                            System.arraycopy(d, 0, newD, 1, d.length);
                        } else {
                            if (box[1] < bbox[1] + bbox[3])   //Prevent overlap
                                s[s.length - 1] = box[1];
                            System.arraycopy(s, 0, newS, 0, s.length);
                            newS[newS.length - 1] = y + h;

                            System.arraycopy(d, 0, newD, 0, d.length);
                            newD[newD.length - 1] = block;
                        }
                        bbox = mergeBounds(bbox, box);
                        segments.set(i, new Segment(bbox, type, newS, newD));
                        merge = true;
                    }
                    break;
                case 3:      //Next line is below
                    y = box[1];
                    h = box[3];
                    if (isNear(box, bbox, type)) {
                        int[] newS = new int[s.length + 1];
                        String[] newD = new String[d.length + 1];

                        if (box[1] < bbox[1]) {      //If block is before block in terms of proximity
                            newS[0] = y + h > bbox[1] ? bbox[1] : y + h;       //Prevent overlap
                            System.arraycopy(s, 0, newS, 1, s.length);

                            newD[0] = block;
                            System.arraycopy(d, 0, newD, 1, d.length);
                        } else {
                            if (box[1] < bbox[1] + bbox[3])   //Prevent overlap
                                s[s.length - 1] = box[1];
                            System.arraycopy(s, 0, newS, 0, s.length);
                            newS[newS.length - 1] = y + h;

                            System.arraycopy(d, 0, newD, 0, d.length);
                            newD[newD.length - 1] = block;
                        }
                        bbox = mergeBounds(bbox, box);
                        segments.set(i, new Segment(bbox, type, newS, newD));
                        merge = true;
                    }
                    break;

                default:
                    break;
            }

            //If merge occurred, then no segment is needed
            if (merge) {
                needsSeparateSegment = false;
                break;
            }
        }

        // A new segment starts with one position, the box's end on its axis: y + h for vertical
        // types and x + w otherwise.
        if (needsSeparateSegment) {
            int s;
            switch (type) {
                case 2:
                case 3:
                    s = box[1] + box[3];
                    break;
                default:
                    s = box[0] + box[2];
                    break;
            }
            segments.add(new Segment(box, type, new int[]{s}, new String[]{block}));
        } else {
            // Runs only when the box was merged into an existing segment.
            mergeAdjacent(segments);
        }
        //--If subsegment type == segment[i] type
        //----Check if subsegment is adjacent to segment[i], if so, extend segment[i] to cover subsegment;
        //--If subsegment could not be built into an existing segment, create a new subsegment
        //-- Merge any redundant subsegments
    }

    /**
     * rightcord and rightcord2 are the right edges of the two boxes.
     */
    private static boolean isNear(int[] current, int[] match, int textDirection) {      // is a box(current) a proxamity to another(match)

        int x = current[0];
        int y = current[1];
        int w = current[2];
        int h = current[3];

        int x2 = match[0];
        int y2 = match[1];
        int w2 = match[2];
        int h2 = match[3];

        int rightcord = x + w;
        int rightcord2 = x2 + w2;

        switch (textDirection) {
            case 1:
                ErrorLog.log("THIS TEXT DIRECTION HAS NOT BEEN IMPLEMENTED YET (Right to Left)");
                return false;
            case 0:
            {
                // Horizontal: tops within a fifth of the current height, heights within a fifth,
                // and either the match starting near current's right edge, ending near its left
                // edge, or touching it; e.g. h = 10 allows 2 units of vertical offset and a
                // 4.5-unit gap.
                boolean matchYdiff = y2 > y - h / 5.0f && y2 < y + h / 5.0f;
                boolean matchSize = h2 < h + h / 5.0f && h2 > h - h / 5.0f;
                boolean matchXdiff = x2 > rightcord - h * 0.45f && x2 < rightcord + h * 0.45f;
                boolean matchRdiff = rightcord2 > x - h * 0.45f && rightcord2 < x + h * 0.45f;

                boolean not_removed_lap = overlaps(match, current);

                return matchYdiff && matchSize && (matchXdiff || matchRdiff || not_removed_lap);
            }
            case 2:
            case 3:
            {
                // Vertical: right edges within a third of the match's width (integer division),
                // plus current's top near the match's bottom, current's bottom near its top, or
                // overlap; the tolerance is 0.45 of the match's width.
                boolean matchRdiff = rightcord >= rightcord2 - w2 / 3 && rightcord <= rightcord2 + w2 / 3;
                boolean matchXdiff = y2 + (h2 + w2 * 0.45f) > y && y2 + (h2 - w2 * 0.45f) < y;
                boolean matchYdiff = y2 + w2 * 0.45f > y + h && y2 - w2 * 0.45f < y + h;

                boolean not_removed_lap = overlaps(current, match);

                return matchRdiff && (matchXdiff || matchYdiff || not_removed_lap);
            }
            default:
                return false;
        }
    }

    /**
     * Compares the last segment with at most the 20 before it; e.g. size 30 gives l = 9 and checks
     * indices 28 down to 9.
     */
    private static void mergeAdjacent(ArrayList segments) {
        int size = segments.size();
        if (size < 2)
            return;

        // Only the last segment is new, so compare it against the
        // preceding ones and merge on the first match
        int indexOfSegment = size - 1;
        final Segment subsegment = (Segment) segments.get(indexOfSegment);

        int l = Math.max(0, size - 21);

        for (int i = indexOfSegment - 1; i >= l; i--) {
            Segment segment = (Segment) segments.get(i);
            if (subsegment.type != segment.type) {      //Check is same orientation
                continue;
            }
            if (!isNear(subsegment.bounds, segment.bounds, subsegment.type)) {
                continue;
            }

            //Segments nearby, merge these
            int[] newBBox = mergeBounds(subsegment.bounds, segment.bounds);
            int[] s = subsegment.getPositions();
            int[] s0 = segment.getPositions();
            String[] d = subsegment.getWords();
            String[] d0 = segment.getWords();

            int[] newS = new int[s.length + s0.length];
            String[] newD = new String[d.length + d0.length];

            // Merges two position lists, assumed ascending, carrying the words along; on ties the
            // last segment's word goes first; e.g. [5, 12] and [8] give [5, 8, 12].
            int qs0 = 0, qs = 0, qn = 0;
            while (qs0 < s0.length && qs < s.length) {
                if (s[qs] <= s0[qs0]) {
                    newS[qn] = s[qs];
                    newD[qn++] = d[qs++];
                } else {
                    newS[qn] = s0[qs0];
                    newD[qn++] = d0[qs0++];
                }
            }
            while (qs0 < s0.length) {
                newS[qn] = s0[qs0];
                newD[qn++] = d0[qs0++];
            }
            while (qs < s.length) {
                newS[qn] = s[qs];
                newD[qn++] = d[qs++];
            }
            // The merged segment replaces the earlier one and the last is removed; the call then
            // repeats with the new last element until no near neighbour remains or fewer than two
            // segments are left.
            segments.set(i, new Segment(newBBox, subsegment.type, newS, newD));
            segments.remove(indexOfSegment);
            mergeAdjacent(segments);
            return;
        }
    }

    /**
     * returns a read-only view of the results, or null if there are none
     */
    public Map getResults() {
        // The map is read-only, but the lists inside it are the live ones.
        this.dirty = false;
        return this.results == null ? null : Collections.unmodifiableMap(this.results);
    }

    public void clearPending() {
        // Drops pending segments only; results keeps the lists already published.
        this.blocksByType = null;
    }

    /**
     * Writes the union into newBox: left and top take the smaller value, while width and height
     * reach the larger right and bottom; e.g. current [10,0,20,5] with new [25,0,10,5] yields
     * [10,0,25,5].
     */
    private static int[] mergeBounds(int[] currentBox, int[] newBox) {       //return largest bounding box
        int nx = newBox[0];
        int nr = newBox[0] + newBox[2];
        int ny = newBox[1];
        int nb = newBox[1] + newBox[3];

        int x = currentBox[0];
        int r = currentBox[0] + currentBox[2];
        int y = currentBox[1];
        int b = currentBox[1] + currentBox[3];

        if (nx >= x)
            newBox[0] = x;
        if (ny >= y)
            newBox[1] = y;
        if (nb > b)
            newBox[3] = (nb - newBox[1]);
        else
            newBox[3] = (b - newBox[1]);
        if (nr > r)
            newBox[2] = (nr - newBox[0]);
        else
            newBox[2] = (r - newBox[0]);
        return newBox;
    }

    private static boolean overlaps(int[] b1, int[] b2) {
        int x = b1[0];
        int y = b1[1];
        int w = b1[2];
        int h = b1[3];
        int ix = b2[0];
        int iy = b2[1];
        int iw = b2[2];
        int ih = b2[3];

        // Inclusive on both axes, so boxes that only touch at an edge count as overlapping.
        return ((x + w) >= ix && (ix + iw) >= x && (y + h) >= iy && (iy + ih) >= y);
    }
}
