/*
 * Plain record of a block's intra flag, neighbour flags, mode and segment.
 */
package webp.encoder;

final class ModeInfo {
    boolean isIntra;
    boolean hasLeft;
    boolean hasTop;
    Mode mode;
    int segment;
}
