package app.jpeg2000.block;

/**
 * Stores precinct partition information
 */
public final class PrecinctInfo {

    /** Precinct width */
    public int precinctWidth;

    /** Precinct height */
    public int precinctHeight;

    /** Number of precincts in horizontal direction */
    public int numPrecinctsWide;

    /** Number of precincts in vertical direction */
    public int numPrecinctsHigh;

    /** Total number of precincts */
    public int numPrecincts;

    /** Precinct width in subband */
    public int precinctWidthInSubband;

    /** Precinct height in subband */
    public int precinctHeightInSubband;

    /**
     * numPrecincts is stored on its own and is never computed from numPrecinctsWide and
     * numPrecinctsHigh, so the printed values need not agree.
     */
    @Override
    public final String toString() {
        return "PrecinctInfo{" +
                "precinctWidth=" + this.precinctWidth +
                ", precinctHeight=" + this.precinctHeight +
                ", numPrecinctsWide=" + this.numPrecinctsWide +
                ", numPrecinctsHigh=" + this.numPrecinctsHigh +
                ", numPrecincts=" + this.numPrecincts +
                ", precinctWidthInSubband=" + this.precinctWidthInSubband +
                ", precinctHeightInSubband=" + this.precinctHeightInSubband +
                '}';
    }
}
