package app.jpeg2000.block;

/**
 * JPEG2000 子帶
 * 保存 2D DWT 後的單一圖象(=子帶)
 * <p>
 * JPEG2000 subband
 * Holds a single picture after 2D DWT (=subband)
 */
public final class Subband {

    /** 存儲子帶系數 / Storage subband coefficient */
    public float[] coefficients;

    /** 子帶的寬度 / Width of subband */
    public int width;

    /** 子帶的高度 / Height of subband */
    public int height;

    /** 子帶類型 / Subband type */
    public int type;

    /** 在這個子帶的碼塊數 / Number of code blocks in this subband */
    public int numBlocks;

    /** 子帶的層數 / Number of layers in the sub-band */
    public int numLayers;

    /**
     * Position always prints as 0,0. coefficients, numBlocks and numLayers are left out, so
     * subbands that differ only in those fields print alike.
     */
    @Override
    public final String toString() {
        return "Subband{" +
                "x=" + 0 +
                ", y=" + 0 +
                ", width=" + this.width +
                ", height=" + this.height +
                ", type=" + this.type +
                '}';
    }
}
