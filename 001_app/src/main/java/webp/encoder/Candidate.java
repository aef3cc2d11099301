/*
 * Describes a candidate by index; the range form adds end, whose low cost bits
 * BitWriter.writeCandidate emits, and cost, which orders candidates.
 */
package webp.encoder;

final class Candidate {
    final boolean hasRange;
    final int index;
    final int end;
    final int cost;

    Candidate(int index) {
        this.hasRange = false;
        this.index = index;
        this.end = 0;
        this.cost = 0;
    }

    Candidate(int index, int end, int cost) {
        this.hasRange = true;
        this.index = index;
        this.end = end;
        this.cost = cost;
    }
}
