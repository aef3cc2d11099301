/*
 * Turns a packed operator code back into its text for debug output; ContentParser calls
 * toOperatorName only when its static TraceSink is set. Each code packs the operator's bytes
 * big-endian into an int, as ContentParser.nextToken builds it, so the last byte is lowest.
 */
package org.jpedal.parser;

/**
 *
 * Maps operator token keys to their names
 *
 */
public class OperatorNames {

    public int limit;

    public int count;
    public int[] values;
    public int[][] table;

    /**
     * used to create operator names using compact code
     * (operator bytes packed into an int)
     */
    static String toOperatorName(final int objectType) {
        // Every code that ContentParser's operator switch accepts has a case here. "T*" is named
        // "Tstar" (84<<8 + 42 = 21546), and any value not listed gives the empty string.
        return switch (objectType) {
            case 34 -> "\"";
            case 39 -> "'";
            case 66 -> "B";
            case 70 -> "F";
            case 71 -> "G";
            case 74 -> "J";
            case 75 -> "K";
            case 77 -> "M";
            case 81 -> "Q";
            case 83 -> "S";
            case 87 -> "W";
            case 98 -> "b";
            case 99 -> "c";
            case 100 -> "d";
            case 102 -> "f";
            case 103 -> "g";
            case 104 -> "h";
            case 105 -> "i";
            case 106 -> "j";
            case 107 -> "k";
            case 108 -> "l";
            case 109 -> "m";
            case 110 -> "n";
            case 113 -> "q";
            case 115 -> "s";
            case 118 -> "v";
            case 119 -> "w";
            case 121 -> "y";
            case 16938 -> "B*";
            case 16969 -> "BI";
            case 16980 -> "BT";
            case 16984 -> "BX";
            case 17235 -> "CS";
            case 17488 -> "DP";
            case 17519 -> "Do";
            case 17737 -> "EI";
            case 17748 -> "ET";
            case 17752 -> "EX";
            case 17962 -> "F*";
            case 18756 -> "ID";
            case 19792 -> "MP";
            case 21063 -> "RG";
            case 21315 -> "SC";
            case 21546 -> "Tstar";
            case 21572 -> "TD";
            case 21578 -> "TJ";
            case 21580 -> "TL";
            case 21603 -> "Tc";
            case 21604 -> "Td";
            case 21606 -> "Tf";
            case 21610 -> "Tj";
            case 21613 -> "Tm";
            case 21618 -> "Tr";
            case 21619 -> "Ts";
            case 21623 -> "Tw";
            case 21626 -> "Tz";
            case 22314 -> "W*";
            case 25130 -> "b*";
            case 25453 -> "cm";
            case 25459 -> "cs";
            case 25648 -> "d0";
            case 25649 -> "d1";
            case 26154 -> "f*";
            case 26483 -> "gs";
            case 29285 -> "re";
            case 29287 -> "rg";
            case 29289 -> "ri";
            case 29539 -> "sc";
            case 29544 -> "sh";
            case 4342851 -> "BDC";
            case 4345155 -> "BMC";
            case 4541763 -> "EMC";
            case 5456718 -> "SCN";
            case 7562094 -> "scn";

            default -> "";
        };
    }

}
