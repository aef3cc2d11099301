package app.jpeg2000.block;

import java.util.ArrayList;
import java.util.List;

import org.jpedal.decode.CodeBlockBytes;
import org.jpedal.image.CellBounds;

/**
 * JPEG2000 碼塊
 * 子帶中的矩形區域
 * <p>
 * JPEG2000 code block
 * Rectangular region within a subband
 */
public final class CodeBlock {

    /** 編碼位串 / Encoded segments */
    public final List segments = new ArrayList<>();

    /** 編碼器 / Coder */
    public final CodeBlockBytes coder = new CodeBlockBytes();

    /** 子帶中的左緣位置 / Left edge position within subband */
    public int xOffset;

    /** 子帶中的上邊緣位置 / Top edge position within subband */
    public int yOffset;

    /** 碼塊的寬度 / Width of code block */
    public int width;

    /** 碼塊的高度 / Height of code block */
    public int height;

    /** 碼塊參數 / Code block parameters */
    public CellBounds source;

    /** 碼塊包含標記 / Code block inclusion flag */
    public Boolean included;

    /** 0 位平面的數量 / Number of 0 bit planes */
    public int zeroBitPlanes;

    /** Lblock 參數 / Lblock parameter */
    public int lBlock;

    /** 編碼通道數量 / Number of coding passes */
    public int numPasses;

    /** 段數目 / Number of segments */
    public int numSegments;

    /** tbx0 座標 / tbx0 coordinate */
    public int tbx0;

    /** tby0 坐標 / tby0 coordinate */
    public int tby0;

    /** tbx1 坐標 / tbx1 coordinate */
    public int tbx1;

    /** tby1 坐標 / tby1 coordinate */
    public int tby1;

    /** 裁剪前的邊界 / Bounds before clipping to the subband */
    public int x0, y0, x1, y1;

    /** 碼塊所屬的區號 / Precinct number this code block belongs to */
    public int precinctNumber;

    /** 子帶類型 / Type of the subband this code block is located in */
    public byte subbandType;

    /**
     * The text leaves out width, height, segments, coder and the pass and segment counts. Two
     * blocks that differ only in those fields print the same.
     */
    @Override
    public final String toString() {
        // included is a Boolean, so it prints "null" until it is assigned. The labels tbx0_ and
        // Lblock are spelled differently from the field names.
        return "CodeBlock{" +
                "x=" + this.xOffset +
                ", y=" + this.yOffset +
                ", tbx0_=" + this.tbx0 +
                ", tby0_=" + this.tby0 +
                ", tbx1_=" + this.tbx1 +
                ", tby1_=" + this.tby1 +
                ", precinctNumber=" + this.precinctNumber +
                ", subbandType=" + this.subbandType +
                ", Lblock=" + this.lBlock +
                ", included=" + this.included +
                ", zeroBitPlanes=" + this.zeroBitPlanes +
                '}';
    }
}
