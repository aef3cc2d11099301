/*
 * Blends a source raster into a destination one row at a time. Each row of both rasters is read as
 * packed ARGB ints and converted to straight (non-premultiplied) alpha. Each pixel is then split
 * into doubles in 0..1. The mode's formula gives a blended colour, which is mixed with source and
 * backdrop according to their alphas and repacked. Only int-packed and byte rasters are read or
 * written, and any exception during composing is logged rather than thrown.
 */
package app.image.blend;

import java.awt.CompositeContext;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

import org.jpedal.utils.ErrorLog;

final class BlendContext implements CompositeContext {
    /**
     * Only these flags are taken from the colour models at construction; the models themselves are
     * not kept.
     */
    private final boolean srcPremultiplied;
    private final boolean dstPremultiplied;
    private final boolean srcHasAlpha;
    private final boolean dstHasAlpha;
    private final int mode;
    /**
     * Scales every source pixel's alpha before blending.
     */
    private final double opacity;

    BlendContext(ColorModel srcColorModel, ColorModel dstColorModel, int blendMode, double alpha) {
        this.srcPremultiplied = srcColorModel.isAlphaPremultiplied();
        this.dstPremultiplied = dstColorModel.isAlphaPremultiplied();
        this.srcHasAlpha = srcColorModel.hasAlpha();
        this.dstHasAlpha = dstColorModel.hasAlpha();
        this.mode = blendMode;
        this.opacity = alpha;
    }

    @Override
    public final void dispose() {
    }

    @Override
    public final void compose(Raster src, Raster dstIn, WritableRaster dstOut) {
        try {
            // The size comes from src and dstIn only, so dstOut must be at least this wide and
            // tall.
            int w = Math.min(src.getWidth(), dstIn.getWidth());
            int h = Math.min(src.getHeight(), dstIn.getHeight());
            // The row buffers are allocated once per call and refilled for every row.
            int[] srcLine = new int[w];
            int[] dstLine = new int[w];
            int[] resultLine = new int[w];
            for (int y = 0; y < h; y++) {
                readRowArgb(src, y, w, srcLine);
                normalizeRowAlpha(srcLine, this.srcHasAlpha, this.srcPremultiplied);
                readRowArgb(dstIn, y, w, dstLine);
                normalizeRowAlpha(dstLine, this.dstHasAlpha, this.dstPremultiplied);
                // Caches the previous pixel pair and its result, reset for each row. The zero
                // seeds match real output: an all-zero pair composes to 0 under every mode,
                // because outAlpha and mix are both 0.
                int lastSrcARGB = 0;
                int lastDstARGB = 0;
                int lastResultARGB = 0;
                for (int x = 0; x < w; x++) {
                    int result;
                    int srcARGB = srcLine[x];
                    int dstARGB = dstLine[x];
                    if (srcARGB == lastSrcARGB && dstARGB == lastDstARGB) {
                        resultLine[x] = lastResultARGB;
                    } else {
                        lastSrcARGB = srcARGB;
                        lastDstARGB = dstARGB;
                        double[] srcColor = argbToComponents(srcARGB);
                        // Components come back as [r, g, b, a]. The opacity scales only the source
                        // alpha, so opacity 0.5 on an opaque source gives alpha 0.5.
                        srcColor[3] = srcColor[3] * this.opacity;
                        double[] dstColor = argbToComponents(dstARGB);
                        // the mode's formula gives the blended colour for every backdrop
                        double[] blendedColor = blendColors(srcColor, dstColor);
                        // outAlpha is the union of the two coverages, e.g. 0.5 with 0.5 gives
                        // 0.75. mix is the source's share of it (0.5 / 0.75 ≈ 0.667), and 0 when
                        // both are transparent.
                        double outAlpha = dstColor[3] + srcColor[3] - (dstColor[3] * srcColor[3]);
                        double mix = safeDivide(srcColor[3], outAlpha);
                        blendedColor[0] = mixChannel(dstColor[0], srcColor[0], blendedColor[0], dstColor[3], mix);
                        blendedColor[1] = mixChannel(dstColor[1], srcColor[1], blendedColor[1], dstColor[3], mix);
                        blendedColor[2] = mixChannel(dstColor[2], srcColor[2], blendedColor[2], dstColor[3], mix);
                        // Channels are truncated rather than rounded, so 1.0 maps to 255 and 0.999
                        // to 254.
                        result = (((int) (outAlpha * 255.0d)) << 24) | (((int) (blendedColor[0] * 255.0d)) << 16) | (((int) (blendedColor[1] * 255.0d)) << 8) | ((int) (blendedColor[2] * 255.0d));
                        resultLine[x] = result;
                        lastResultARGB = result;
                    }
                }
                // TYPE_INT (3) takes the packed row as is. TYPE_BYTE (0) gets three bytes per
                // pixel in R, G, B order with alpha dropped. Any other transfer type leaves the
                // row unwritten.
                int transferType = dstOut.getTransferType();
                if (transferType == 3) {
                    dstOut.setDataElements(0, y, w, 1, resultLine);
                } else if (transferType == 0) {
                    byte[] tmp = new byte[w * 3];
                    for (int x2 = 0; x2 < w; x2++) {
                        tmp[(x2 * 3) + 0] = (byte) (resultLine[x2] >> 16);
                        tmp[(x2 * 3) + 1] = (byte) (resultLine[x2] >> 8);
                        tmp[(x2 * 3) + 2] = (byte)  resultLine[x2]      ;
                    }
                    dstOut.setDataElements(0, y, w, 1, tmp);
                }
            }
        } catch (Exception e) {
            ErrorLog.log(e, "Exception " + e.getMessage() + " on blend compose");
        }
    }

    /**
     * Fills outRGB with one raster row as packed ints. Int rasters are copied as stored. Byte
     * rasters contribute only their first three bands as RGB, with the top byte left 0. Other
     * transfer types leave outRGB as it was.
     */
    private static void readRowArgb(Raster raster, int y, int width, int[] outRGB) {
        int transferType = raster.getTransferType();
        if (transferType == 3) {
            raster.getDataElements(0, y, width, 1, outRGB);
        } else if (transferType == 0) {
            int numBands = raster.getNumBands();

            byte[] tmp = new byte[width * numBands];
            raster.getDataElements(0, y, width, 1, tmp);
            for (int x = 0; x < width; x++) {
                outRGB[x] = (tmp[(x * numBands) + 0] & 255) << 16 | ((tmp[(x * numBands) + 1] & 255) << 8) | (tmp[(x * numBands) + 2] & 255);
			}
		}
	}

    // Applies the blend mode's formula to source and backdrop colours; unknown modes give black.
    private double[] blendColors(double[] src, double[] dst) {
        switch (this.mode) {
            // The backdrop colour is shifted to the source's luminosity.
            case -2139971891:
                return setLuminosity(dst, luminosity(src));
            // The backdrop takes the source's saturation, then gets its own luminosity back.
            case -2004966240:
                return setLuminosity(setSaturation(dst, saturation(src)), luminosity(dst));
            // The source takes the backdrop's saturation and then the backdrop's luminosity.
            case 1590581:
                return setLuminosity(setSaturation(src, saturation(dst)), luminosity(dst));
            // The source colour is moved to the backdrop's luminosity.
            case 1060912981:
                return setLuminosity(src, luminosity(dst));
            case 1111181679:
                return new double[]{Math.min(src[0], dst[0]), Math.min(src[1], dst[1]), Math.min(src[2], dst[2])};
            case 1451587725:
                return new double[]{src[0] * dst[0], src[1] * dst[1], src[2] * dst[2]};
            // Each channel is dst / (1 - src), capped at 1, and a backdrop channel of 0 stays 0.
            // For example, dst 0.3 with src 0.5 gives 0.6, while dst 0.6 with src 0.5 reaches the
            // cap and gives 1.
            case 2071170184:
                double[] ret = new double[3];
                if (dst[0] == 0.0d) {
                    ret[0] = 0.0d;
                } else if (dst[0] >= 1.0d - src[0]) {
                    ret[0] = 1.0d;
                } else {
                    ret[0] = safeDivide(dst[0], 1.0d - src[0]);
                }
                if (dst[1] == 0.0d) {
                    ret[1] = 0.0d;
                } else if (dst[1] >= 1.0d - src[1]) {
                    ret[1] = 1.0d;
                } else {
                    ret[1] = safeDivide(dst[1], 1.0d - src[1]);
                }
                if (dst[2] == 0.0d) {
                    ret[2] = 0.0d;
                } else if (dst[2] >= 1.0d - src[2]) {
                    ret[2] = 1.0d;
                } else {
                    ret[2] = safeDivide(dst[2], 1.0d - src[2]);
                }
                return ret;
            // These two values use the source itself as the blended colour, so only the alpha
            // mixing shapes the result.
            case 1111314299:
            case 1987215544:
                return src;
            case 945843829:
                return new double[]{Math.max(src[0], dst[0]), Math.max(src[1], dst[1]), Math.max(src[2], dst[2])};
            case 1110792305:
                return new double[]{(src[0] + dst[0]) - (src[0] * dst[0]), (src[1] + dst[1]) - (src[1] * dst[1]), (src[2] + dst[2]) - (src[2] * dst[2])};
            // Each channel is 1 - (1 - dst) / src. A backdrop channel of 1 stays 1, and the result
            // is 0 when src ≤ 1 - dst, so src 0 never reaches the division. For example, dst 0.6
            // with src 0.8 gives 1 - 0.4 / 0.8 = 0.5.
            case 1367441811:
                double[] ret2 = new double[3];
                if (dst[0] == 1.0d) {
                    ret2[0] = 1.0d;
                } else if (1.0d - dst[0] >= src[0]) {
                    ret2[0] = 0.0d;
                } else {
                    ret2[0] = 1.0d - safeDivide(1.0d - dst[0], src[0]);
                }
                if (dst[1] == 1.0d) {
                    ret2[1] = 1.0d;
                } else if (1.0d - dst[1] >= src[1]) {
                    ret2[1] = 0.0d;
                } else {
                    ret2[1] = 1.0d - safeDivide(1.0d - dst[1], src[1]);
                }
                if (dst[2] == 1.0d) {
                    ret2[2] = 1.0d;
                } else if (1.0d - dst[2] >= src[2]) {
                    ret2[2] = 0.0d;
                } else {
                    ret2[2] = 1.0d - safeDivide(1.0d - dst[2], src[2]);
                }
                return ret2;
            // Here the backdrop channel decides which overlayChannel branch applies.
            case 1113290622:
                return overlayChannel(src, dst);
            // A source channel up to 0.5 darkens d by (1 - 2s)·d·(1 - d). A brighter one moves d
            // toward a target that is a cubic in d for d ≤ 0.25 and √d above that. For example, s
            // 0.75 with d 0.25 gives target 0.5 and result 0.25 + 0.5 × 0.25 = 0.375.
            case 2020441219:
                double[] cBs = new double[3];
                cBs[0] = src[0] <= 0.5d ? dst[0] - (1.0d - (2.0d * src[0])) * dst[0] * (1.0d - dst[0]) : dst[0] + (((2.0d * src[0]) - 1.0d) * ((dst[0] <= 0.25d ? ((((16.0d * dst[0]) - 12.0d) * dst[0]) + 4.0d) * dst[0] : Math.sqrt(dst[0])) - dst[0]));
                cBs[1] = src[1] <= 0.5d ? dst[1] - (1.0d - (2.0d * src[1])) * dst[1] * (1.0d - dst[1]) : dst[1] + (((2.0d * src[1]) - 1.0d) * ((dst[1] <= 0.25d ? ((((16.0d * dst[1]) - 12.0d) * dst[1]) + 4.0d) * dst[1] : Math.sqrt(dst[1])) - dst[1]));
                cBs[2] = src[2] <= 0.5d ? dst[2] - (1.0d - (2.0d * src[2])) * dst[2] * (1.0d - dst[2]) : dst[2] + (((2.0d * src[2]) - 1.0d) * ((dst[2] <= 0.25d ? ((((16.0d * dst[2]) - 12.0d) * dst[2]) + 4.0d) * dst[2] : Math.sqrt(dst[2])) - dst[2]));
                return cBs;
            // The arguments are swapped relative to the earlier call, so here the source channel
            // picks the branch.
            case 1786342520:
                return overlayChannel(dst, src);
            case 1802796208:
                return new double[]{Math.abs(dst[0] - src[0]), Math.abs(dst[1] - src[1]), Math.abs(dst[2] - src[2])};
            // Each channel is d + s - 2sd, so s 0.5 always gives 0.5 and s 1 gives 1 - d.
            case -1955824744:
                double[] cBs2 = new double[3];
                cBs2[0] = (dst[0] + src[0]) - ((2.0d * src[0]) * dst[0]);
                cBs2[1] = (dst[1] + src[1]) - ((2.0d * src[1]) * dst[1]);
                cBs2[2] = (dst[2] + src[2]) - ((2.0d * src[2]) * dst[2]);
                return cBs2;
            default:
                return new double[3];
        }
    }

    /**
     * Weights the backdrop by 1 - alphaS. The remaining weight goes to the source colour where the
     * backdrop is transparent and to the blended colour where it is opaque. With alphaS 1 and bA 1
     * the result is exactly cBsR.
     */
    private static double mixChannel(double bR, double sR, double cBsR, double bA, double alphaS) {
        return ((1.0d - alphaS) * bR) + (alphaS * (((1.0d - bA) * sR) + (bA * cBsR)));
    }

    /**
     * A second-argument value up to 0.5 multiplies the first by twice that value. Above 0.5 the
     * first is combined as b + t - b·t with t = 2·value - 1. For example, first 0.4 with second
     * 0.75 gives 0.4 + 0.5 - 0.2 = 0.7.
     */
    private static double[] overlayChannel(double[] backdrop, double[] source) {
        double[] cBc = new double[3];
        cBc[0] = source[0] <= 0.5d ? backdrop[0] * 2.0d * source[0] : backdrop[0] + ((2.0d * source[0]) - 1.0d) - (backdrop[0] * ((2.0d * source[0]) - 1.0d));
        cBc[1] = source[1] <= 0.5d ? backdrop[1] * 2.0d * source[1] : backdrop[1] + ((2.0d * source[1]) - 1.0d) - (backdrop[1] * ((2.0d * source[1]) - 1.0d));
        cBc[2] = source[2] <= 0.5d ? backdrop[2] * 2.0d * source[2] : backdrop[2] + ((2.0d * source[2]) - 1.0d) - (backdrop[2] * ((2.0d * source[2]) - 1.0d));
        return cBc;
    }

    /**
     * The weights sum to 1, so a grey (v, v, v) has luminosity v.
     */
    private static double luminosity(double[] color) {
        return 0.3d * color[0] + 0.59d * color[1] + 0.11d * color[2];
    }

    /**
     * Adding one offset to every channel makes the luminosity exact, and clipColor then brings
     * channels back into 0..1 without changing it. For example, (1, 0, 0) moved to 0.8 becomes
     * (1.5, 0.5, 0.5), which clips to about (1.0, 0.714, 0.714).
     */
    private static double[] setLuminosity(double[] color, double luminosity) {
        double d = luminosity - luminosity(color);
        return clipColor(new double[]{color[0] + d, color[1] + d, color[2] + d});
    }

    /**
     * Each bound that is exceeded scales every channel's distance from the luminosity by one
     * shared factor, so the luminosity and the ratios between offsets stay the same. A zero
     * denominator leaves the channel at the luminosity.
     */
    private static double[] clipColor(double[] color) {
        double[] clone;
        double lum = luminosity(color);
        double cMin = Math.min(Math.min(color[0], color[1]), color[2]);
        double cMax = Math.max(Math.max(color[0], color[1]), color[2]);
        double[] ret = {color[0], color[1], color[2]};
        if (cMin < 0.0d) {
            clone = ret.clone();
            clone[0] = lum + (safeDivide((ret[0] - lum) * lum, lum - cMin));
            clone[1] = lum + (safeDivide((ret[1] - lum) * lum, lum - cMin));
            clone[2] = lum + (safeDivide((ret[2] - lum) * lum, lum - cMin));
            ret = clone;
        }
        if (cMax > 1.0d) {
            clone = ret.clone();
            clone[0] = lum + (safeDivide((ret[0] - lum) * (1.0d - lum), cMax - lum));
            clone[1] = lum + (safeDivide((ret[1] - lum) * (1.0d - lum), cMax - lum));
            clone[2] = lum + (safeDivide((ret[2] - lum) * (1.0d - lum), cMax - lum));
            ret = clone;
        }
        return ret;
    }

    /**
     * The spread between the largest and smallest channel.
     */
    private static double saturation(double[] color) {
        double cMin = Math.min(Math.min(color[0], color[1]), color[2]);
        return Math.max(Math.max(color[0], color[1]), color[2]) - cMin;
    }

    private static double[] setSaturation(double[] color, double saturation) {
        double[] ret = {color[0], color[1], color[2]};
        // Ties keep the three indices distinct (equal red and green makes green the minimum), so 3
        // - minIdx - maxIdx below always names the remaining channel.
        int minIdx = 0;
        int maxIdx = 0;
        if (color[1] > color[0]) {
            maxIdx = 1;
        } else {
            minIdx = 1;
        }
        if (color[2] > ret[maxIdx]) {
            maxIdx = 2;
        }
        if (color[2] < ret[minIdx]) {
            minIdx = 2;
        }
        int midIdx = 3 - minIdx - maxIdx;
        // The middle channel keeps its relative position. For example, (0.2, 0.5, 0.8) with
        // saturation 0.3 becomes (0, 0.15, 0.3). A flat colour becomes all zeros.
        if (ret[maxIdx] > ret[minIdx]) {
            ret[midIdx] = safeDivide((ret[midIdx] - ret[minIdx]) * saturation, ret[maxIdx] - ret[minIdx]);
            ret[maxIdx] = saturation;
        } else {
            ret[maxIdx] = 0.0d;
            ret[midIdx] = 0.0d;
        }
        ret[minIdx] = 0.0d;
        return ret;
    }

    /**
     * Returns 0 instead of an infinite or NaN quotient when the divisor is 0, keeping every
     * formula finite for black, white and transparent inputs.
     */
    private static double safeDivide(double num, double denom) {
        return denom == 0.0d ? 0.0d : num / denom;
    }

    /**
     * Rewrites the row in place as straight alpha, adding a full alpha byte where the model has
     * none.
     */
    private static void normalizeRowAlpha(int[] srcRGB, boolean hasAlpha, boolean premult) {
        int w = srcRGB.length;
        if (premult) {
            for (int x = 0; x < w; x++) {
                int argb = srcRGB[x];
                int alpha = hasAlpha ? argb >>> 24 : 255;
                int red = (argb >> 16) & 255;
                int green = (argb >> 8) & 255;
                int blue = argb & 255;
                if (alpha != 0) {
                    // Premultiplied channels are divided back by alpha, e.g. alpha 128 with red 64
                    // gives 64 × 255 / 128 = 127. With no alpha channel 255 is used, so only the
                    // top byte changes. Alpha 0 turns the whole pixel into 0.
                    srcRGB[x] = (alpha << 24) | (((red * 255) / alpha) << 16) | (((green * 255) / alpha) << 8) | (((blue * 255) / alpha) << 0);
                } else {
                    srcRGB[x] = 0;
                }
            }
        } else if (!hasAlpha) {
            for (int x2 = 0; x2 < w; x2++) {
                srcRGB[x2] = 0xff000000 | srcRGB[x2];
            }
        }
    }

    /**
     * Returns [r, g, b, a] in 0..1, with alpha last, unlike the packed order. The unsigned shift
     * keeps alpha non-negative.
     */
    private static double[] argbToComponents(int color) {
        double[] components = new double[4];
        components[3] = color >>> 24;
        components[3] = components[3] / 255.0d;
        components[0] = (color >> 16) & 255;
        components[0] = components[0] / 255.0d;
        components[1] = (color >> 8) & 255;
        components[1] = components[1] / 255.0d;
        components[2] = color & 255;
        components[2] = components[2] / 255.0d;
        return components;
    }
}
