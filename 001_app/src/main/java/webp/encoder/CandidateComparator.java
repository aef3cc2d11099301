/*
 * Orders Candidate objects by ascending cost, then by ascending index when costs are equal, so a
 * sort puts the cheapest, lowest-index candidate first.
 */
package webp.encoder;

import java.util.Comparator;

final class CandidateComparator implements Comparator {
    @Override
    public final int compare(Object first, Object second) {
        Candidate firstCandidate = (Candidate) first;
        Candidate secondCandidate = (Candidate) second;
        if (firstCandidate.cost == secondCandidate.cost) {
            return firstCandidate.index - secondCandidate.index;
        } else {
            return firstCandidate.cost - secondCandidate.cost;
        }
    }
}
