package org.jpedal.decode;

/**
 * JPEG 2000 coding style (COD marker segment) of the image or of one tile.
 */
public final class BoundsData {

    /**
     * Scod flags: defined precinct sizes, SOP markers and EPH markers.
     */
    public boolean precinctsDefined;
    public boolean sopMarkers;
    public boolean ephMarkers;
    /** 0 LRCP, 1 RLCP, 2 RPCL, 3 PCRL, 4 CPRL */
    public int progression;
    /** number of quality layers */
    public int depth;
    /** multiple component transform */
    public int transform;
    /** number of decomposition levels */
    public int maxLevel;
    /** code-block width and height exponents */
    public int blockWidth;
    public int blockHeight;
    /**
     * Code-block style byte; bypass through segSymbols are its six flags.
     */
    public int blockStyle;
    /** 1 for the reversible 5/3 wavelet, 0 for the 9/7 */
    public int wavelet;
    /** precinct size exponents per resolution level, height in the high nibble */
    public int[] precinctSizes;
    public boolean bypass;
    public boolean reset;
    public boolean termAll;
    public boolean vertCausal;
    public boolean predTerm;
    public boolean segSymbols;
}
