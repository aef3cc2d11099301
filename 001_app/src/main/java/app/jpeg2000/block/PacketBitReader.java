/*
 * Parses a tile's packet headers and records, for each included code block, the byte slice holding
 * its new coding passes. decodePackets loops until length bytes are used. Each packet takes its
 * block set from the tile's iterator and reads inclusion, zero bit planes, pass count and segment
 * length per block through readBits. It then assigns the bytes after the header to the queued
 * blocks in order.
 */
package app.jpeg2000.block;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public final class PacketBitReader {

    private int bitCount;
    private int position;
    private int bitBuffer;
    /**
     * Set after a 0xFF byte; the next byte then adds seven bits instead of eight.
     */
    private boolean pendingFF;

    private final org.jpedal.util.Tile coder;
    private final int offset;
    private final int length;
    private final byte[] data;

    public PacketBitReader(final byte[] data, final int offset, final int length, final org.jpedal.util.Tile coder) {
        super();
        this.data = data;
        this.offset = offset;
        this.length = length;
        this.coder = coder;
    }

    /**
     * Refills until count bits are pending and returns the highest count pending bits. Example:
     * from empty, byte 0xA5 and count 3 leave five bits pending and return 0xA5 >>> 5 = 5.
     */
    private int readBits(final int count) {
        while (bitCount < count) {
            final int nextByte = data[offset + position] & 0xFF;
            ++position;
            // a byte following 0xFF carries only seven bits
            if (pendingFF) {
                bitBuffer = (bitBuffer << 7 | nextByte);
                bitCount += 7;
                pendingFF = false;
            }
            else {
                bitBuffer = (bitBuffer << 8 | nextByte);
                bitCount += 8;
            }
            if (nextByte == 255) {
                pendingFF = true;
            }
        }
        bitCount -= count;
        return bitBuffer >>> bitCount & (1 << count) - 1;
    }

    /**
     * Matches 0xFF followed by code, either with the 0xFF already consumed or at the next two
     * bytes, and moves past it; otherwise position is unchanged.
     */
    private boolean matchMarker(final int code) {
        if ((data[offset + position - 1] & 0xFF) == 255 && (data[offset + position] & 0xFF) == code) {
            ++position;
            return true;
        }
        if ((data[offset + position] & 0xFF) == 255 && (data[offset + position + 1] & 0xFF) == code) {
            position += 2;
            return true;
        }
        return false;
    }

    /**
     * Drops buffered bits at the end of a header, and also skips the byte after a trailing 0xFF.
     */
    private void alignToByte() {
        bitCount = 0;
        if (pendingFF) {
            ++position;
            pendingFF = false;
        }
    }

    /**
     * Pass-count codeword: 0 is 1, 10 is 2, and 11 plus two bits below 3 gives 3..5. After that,
     * five bits below 31 give 6..36, else seven bits plus 37. Example: 1111 then 00010 gives 8.
     */
    private int readRunLength() {
        if (readBits(1) != 0) {
            if (readBits(1) != 0) {
                final int v = readBits(2);
                if (v < 3) {
                    return v + 3;
                }
                final int w = readBits(5);
                if (w < 31) {
                    return w + 6;
                }
                return readBits(7) + 37;
            }
            else {
                return 2;
            }
        }
        else {
            return 1;
        }
    }

    public final void decodePackets() {
        final boolean segMarks = coder.header.sopMarkers;
        final boolean terminate = coder.header.ephMarkers;
        final BlockIterator iterator = coder.iterator;
        final Queue segmentQueue = new LinkedList();
        while (position < length) {
            alignToByte();
            // An optional 0xFF 0x91 marker is skipped together with the four bytes after it.
            if (segMarks && matchMarker(145)) {
                position += 4;
            }
            final org.jpedal.decode.LiteralStringParser bandSet = iterator.nextBlockSet();
            // A zero first bit marks an empty packet.
            if (readBits(1) != 0) {
                final int level = bandSet.index;
                for (final CodeBlock cBlock : (List<CodeBlock>) bandSet.blocks) {
                    final org.jpedal.image.CellBounds element = cBlock.source;
                    final int xInSB = cBlock.xOffset - element.minX;
                    final int yInSB = cBlock.yOffset - element.minY;
                    boolean include = false;
                    boolean firstContribution = false;
                    // Blocks seen in an earlier packet need a single inclusion bit; otherwise the
                    // band's tag tree decides, built on first use together with its zero-plane
                    // tree.
                    if (cBlock.included != null) {
                        include = (readBits(1) != 0);
                    }
                    else {
                        TagTreeDecoder tree;
                        if (element.inclusion != null) {
                            tree = element.inclusion;
                        }
                        else {
                            final int treeW = element.maxX - element.minX + 1;
                            final int treeH = element.maxY - element.minY + 1;
                            tree = new TagTreeDecoder(treeW, treeH, level);
                            final TagTreeEncoder encoder = new TagTreeEncoder(treeW, treeH);
                            element.inclusion = tree;
                            element.zeroPlanes = encoder;
                        }
                        // One bits continue while removeLeaf returns true; a zero bit stores the
                        // level with setLeafValue and leaves the block out.
                        if (tree.isValueAtMost(xInSB, yInSB, level)) {
                            int bit;
                            do {
                                bit = readBits(1);
                                if (bit == 0) {
                                    tree.setLeafValue(level);
                                    break;
                                }
                            } while (tree.removeLeaf());
                            if (bit != 0) {
                                include = true;
                                firstContribution = true;
                                cBlock.included = Boolean.TRUE;
                            }
                        }
                    }
                    if (!include) {
                        continue;
                    }
                    if (firstContribution) {
                        decodeSegment(cBlock, element, xInSB, yInSB);
                    }
                    // Each one bit raises lBlock for good, widening this and every later length
                    // field.
                    final int newPasses = readRunLength();
                    while (readBits(1) != 0) {
                        ++cBlock.lBlock;
                    }
                    final int logPasses = log2Ceil(newPasses);
                    // Adds floor(log2(newPasses)): for 5 passes log2Ceil gives 3 and 8 > 5 lowers
                    // it to 2; 4 passes keep 2.
                    final int bitsForLen = cBlock.lBlock + ((1 << logPasses > newPasses) ? (logPasses - 1) : logPasses);
                    final int segLen = readBits(bitsForLen);
                    final CodeBlockRef ref = new CodeBlockRef();
                    ref.block = cBlock;
                    ref.passCount = (byte) newPasses;
                    ref.length = segLen;
                    segmentQueue.add(ref);
                }
                // Block bodies follow the header in queue order, each taking the next
                // segRef.length bytes.
                alignToByte();
                if (terminate) {
                    matchMarker(146);
                }
                while (!segmentQueue.isEmpty()) {
                    final CodeBlockRef segRef = (CodeBlockRef) segmentQueue.poll();
                    if (segRef == null) {
                        continue;
                    }
                    final CodeBlock cb = segRef.block;
                    final org.jpedal.decode.CodeBlockBytes seg = new org.jpedal.decode.CodeBlockBytes();
                    seg.data = data;
                    seg.start = offset + position;
                    seg.end = offset + position + segRef.length;
                    seg.passCount = segRef.passCount;
                    cb.segments.add(seg);
                    position += segRef.length;
                }
            }
            else {
                alignToByte();
                if (terminate) {
                    matchMarker(146);
                }
            }
        }
    }

    /**
     * Zero bits call increment on the zero-plane tree at the block's position; one bits call
     * ascend, and once it returns false the last value becomes zeroBitPlanes.
     */
    private void decodeSegment(final CodeBlock block, final org.jpedal.image.CellBounds sb, final int xInSB, final int yInSB) {
        final TagTreeEncoder encoder = sb.zeroPlanes;
        encoder.encodeValue(xInSB, yInSB);
        while (true) {
            if (readBits(1) != 0) {
                if (!encoder.ascend()) {
                    block.zeroBitPlanes = encoder.getLastValue();
                    return;
                }
                continue;
            }
            encoder.increment();
        }
    }

    /**
     * Smallest log with 2^log >= n, e.g. 5 gives 3; n up to 1 gives 0.
     */
    private static int log2Ceil(final int n) {
        int res = 1, log = 0;
        while (n > res) {
            res <<= 1;
            ++log;
        }
        return log;
    }
}
