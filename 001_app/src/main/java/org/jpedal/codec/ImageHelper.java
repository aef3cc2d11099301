/*
 * Turns raw image sample data into byte-per-sample or interleaved RGB/RGBA arrays, and builds
 * BufferedImages or rasters from them. decodeImageData picks an expander by bits per component.
 * Each expander walks the packed bytes, looks samples up three bytes at a time in the colour table
 * when one is given, optionally appends an alpha byte, and restarts at a byte boundary after every
 * w samples. unpackBits does the same widening without a table, scaling samples to the 0-255
 * range. createImageWithMask and createImageWithKey then pack three or four bytes per pixel into
 * the int pixels of an RGB or ARGB image.
 */
package org.jpedal.codec;

import app.image.decode.HuffmanNode;
import app.color.palette.PaletteQuantizer;
import image.render.ImageConverter;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.Raster;

public class ImageHelper {

    public int state;
    /**
     * Set once by the constructor; the static helpers here cannot touch it or state.
     */
    public final HuffmanNode node;

    /*
    * convert raw sample data to an RGB image
    */
    public static BufferedImage createImage(int w, int h, byte[] data) {
        // Delegates with one fixed key value, so every call through here converts with the same
        // key.
        return createImageWithKey(w, h, data, 2700557);
    }

    /*
    * convert raw sample data to an RGB image, using the given key for the conversion
    */
    public static BufferedImage createImageWithKey(int w, int h, byte[] data, int cf) {

        final int pixels = w * h;

        // The input must hold four bytes per pixel; a shorter array is copied into a zero-filled
        // one of that size, so a 2x2 image given 10 bytes gets 6 trailing zeros.
        if (data.length < (pixels << 2)) {
            final byte[] t = new byte[pixels << 2];
            System.arraycopy(data, 0, t, 0, data.length);
            data = t;
        }

        // Sized at three bytes per pixel, the layout the packing loop below reads back.
        final byte[] dataOut=new byte[pixels*3];

        PaletteQuantizer.quantizeImageKeyed(data, dataOut,cf);

        final BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);

        final DataBufferInt buffer = (DataBufferInt) image.getRaster().getDataBuffer();

        final int[] o = buffer.getData();

        int p=0;

        // Each pixel takes three consecutive bytes as red, green and blue, e.g. 0x12, 0x34, 0x56
        // becomes 0x123456; the TYPE_INT_RGB buffer holds exactly w*h ints.
        for (int i = 0; i < o.length; i ++) {
            o[i] = ((dataOut[p++] & 255) << 16) |
                    ((dataOut[p++] & 255) << 8) |
                    ((dataOut[p++] & 255));
        }

        return image;
    }

    public static BufferedImage toArgb(BufferedImage image) {
        try {
            // On any exception the failure is logged and the input image is returned unchanged, so
            // callers still get an image back.
            image = ImageConverter.toArgb(image);
        } catch (final Exception e) {
            org.jpedal.utils.ErrorLog.log("Exception " + e + " creating argb image");
        }
        return image;
    }

    public static BufferedImage createImageWithMask(int type, int w, int h, byte[] data, byte[] colorComponents, boolean pad, boolean isMask) {

        // type is passed as the bit depth and pad as the alpha switch, so the returned array has
        // four bytes per pixel when pad is set and three otherwise.
        final byte[] rgb = decodeImageData(colorComponents, w, h, type, data, isMask, pad);

        BufferedImage retval;

        if (pad) { //has alpha
            retval = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);

            final DataBufferInt buffer = (DataBufferInt) retval.getRaster().getDataBuffer();

            final int[] o = buffer.getData();

            int p = 0;

            for (int i = 0; i < o.length; i++) {
                // Alpha is the fourth byte of each group and goes to the top eight bits; bytes 0-2
                // supply red, green and blue.
                o[i] = ((rgb[p+3] & 255) << 24) |
                        ((rgb[p] & 255) << 16) |
                        ((rgb[p + 1] & 255) << 8) |
                        ((rgb[p + 2] & 255));

                p += 4;

            }
        } else {

            retval = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);

            final DataBufferInt buffer = (DataBufferInt) retval.getRaster().getDataBuffer();

            final int[] o = buffer.getData();

            int p = 0;

            for (int i = 0; i < o.length; i++) {
                o[i] = ((rgb[p] & 255) << 16) |
                        ((rgb[p + 1] & 255) << 8) |
                        ((rgb[p + 2] & 255));

                p += 3;
            }
        }

        return retval;

    }


    /**
     * expand packed image data to one byte per sample
     * <p/>
     * Note components NOT set up to handle different bit depth for different components -
     * We assume they are all the same
     */
    public static byte[] unpackBits(int comp, int bitspercomp, int new_w, int new_h, byte[] pixelData) throws RuntimeException {

        byte[] p = pixelData;

        int size;
        int xx, a;
        byte[] tmp_pixelData;

        // Eight-bit data already has one byte per sample and is returned as the same array, not a
        // copy.
        if (bitspercomp == 8) {
            return p;
        }
        // one output byte per sample
        if (bitspercomp == 16) {
            // Two input bytes make one sample, so a 6-byte buffer yields 3 output bytes.
            size = pixelData.length / 2;
        } else {
            // Otherwise one output byte per pixel; the three-component 4-bit case below replaces
            // this with new_w*new_h*3.
            size = new_w * new_h;
        }

        tmp_pixelData = new byte[size];

        switch (bitspercomp) {
            case 1:
                // With no table and no alpha, each bit becomes 0 or 255 (stored as -1), and each
                // row restarts at a fresh input byte.
                expand1Bit(new_w, pixelData, null, false,  size, 0x0, tmp_pixelData);
                break;
            case 2:
                // With no table, each 2-bit sample maps to 0, 64, 128 or 255.
                expand2Bit(new_w, pixelData, null, false, size, tmp_pixelData);
                break;
            case 4:
                if (comp == 3) {
                    // Three samples per pixel, so a 3x1 image needs 9 output bytes.
                    size = new_w * new_h * comp;
                    int maxpos = 0;
                    //if n is odd
                    if ((new_w & 1) == 1) {
                        maxpos = 1;
                    }

                    // Rounds up: width 3 gives 9 nibbles and (9+1)>>1 = 5 bytes, the last holding
                    // one sample in its high nibble.
                    final int newwidth = (new_w * comp + 1) >> 1;   // input bytes per row

                    xx = 0;
                    a = 0;
                    //xx indexes the output bytes, a counts the input bytes of a row
                    tmp_pixelData = new byte[size];

                    for (final byte pixel : p) {

                        a++;
                        // The nibble moves to the high half; 0xF0 reads back as -16 and is raised
                        // to -1 (255) so a full nibble maps to full intensity, and the low nibble
                        // below gets the same treatment.
                        tmp_pixelData[xx] = (byte) (pixel & 240);
                        if (tmp_pixelData[xx] == -16) {
                            tmp_pixelData[xx] = -1;
                        }
                        xx++;

                        // On an odd width the last byte of a row carries one real sample, so its
                        // low nibble is padding and the row counter restarts instead of writing
                        // it.
                        if ((a == newwidth) && (maxpos == 1)) {
                            a = 0;
                        } else {
                            tmp_pixelData[xx] = (byte) ((pixel & 15) << 4);
                            if (tmp_pixelData[xx] == -16) {
                                tmp_pixelData[xx] = -1;
                            }
                            xx++;
                        }

                        // Stops once the output is full, so trailing input bytes are ignored.
                        if (xx == size) {
                            break;
                        }
                    }

                    p = tmp_pixelData;
                } else {
                    xx = 0;
                    a = 0;
                    int maxpos = 0;

                    //if n is odd
                    if ((new_w & 1) == 1) {
                        maxpos = 1;
                    }

                    for (final byte pixel : p) {

                        //two pixels per input byte
                        a += 2;

                        tmp_pixelData[xx] = (byte) (pixel & 240);
                        if (tmp_pixelData[xx] == -16) {
                            tmp_pixelData[xx] = -1;
                        }
                        xx++;

                        // Odd widths leave a padding nibble at row end: with width 5 the third
                        // byte pushes a to 6 > 5, so only its high nibble is used and a resets.
                        if ((maxpos == 1) && (a > new_w)) {
                            a = 0;
                        } else {
                            tmp_pixelData[xx] = (byte) ((pixel & 15) << 4);
                            if (tmp_pixelData[xx] == -16) {
                                tmp_pixelData[xx] = -1;
                            }
                            xx++;
                        }

                        if (xx == size) {
                            break;
                        }
                    }

                    p = tmp_pixelData;
                }
                break;
            case 16:
                // keep the high byte of each 16-bit sample
                for (int b = 0; b < size; b++) {
                    tmp_pixelData[b] = p[b << 1];
                }

                p = tmp_pixelData;
                break;

            default:
                // Any other depth is logged and the zero-filled buffer sized above is returned.
                org.jpedal.utils.ErrorLog.log("unknown comp= " + bitspercomp);
        }

        return tmp_pixelData;
    }

    @SuppressWarnings({"AssignmentToMethodParameter"})
    public static byte[] decodeImageData(final byte[] CS, final int w, final int h, final int BitsPerComponent, final byte[] data, final boolean isMask, final boolean isSMask) {

        // A null table counts as empty, so indexed lookups leave the output bytes at zero.
        final int CS_len = ((CS != null) ? CS.length : 0);

        int size;
        // Four output bytes per pixel when an alpha byte is added, three otherwise; a 10x10 image
        // gives 400 or 300.
        if (isSMask) {
            size = w * h << 2;
        } else {
            size = w * h * 3;
        }

        final byte[] rgb = new byte[size];

        switch (BitsPerComponent) {
            case 8:
                expand8Bit(data, isMask, size, rgb, CS, CS_len, isSMask);
                break;
            case 4:
                expand4Bit(w, data, CS, isSMask, size, rgb);
                break;
            case 2:
                expand2Bit(w, data, CS, isSMask, size, rgb);
                break;
            case 1:
                expand1Bit(w, data, CS, isSMask, size, 0xff, rgb);
                break;
            // Other depths, such as 16, return the array untouched, all zeros.
            default:
        }

        return rgb;
    }

    /**
     * Maps one byte per pixel to three colour bytes plus an optional alpha byte, stopping once
     * size output bytes are written.
     */
    private static void expand8Bit(final byte[] data, final boolean isMask, final int size, final byte[] rgb, final byte[] CS, final int CS_len, final boolean isSMask) {
        float mask;
        int offset = 0;
        int a = 0;
        mask = 0.0f;
        for (final byte aData : data) {

            if (a >= size) {
                break;
            }

            if (isMask) {
                // In mask mode the sample scales the inverted table colour: sample 128 gives mask
                // 128/255, so a table byte of 55 yields (255-55)*0.502, stored as 100.
                mask = (aData & 255) / 255.0f;
                //only allow if pixel present
                if (mask > 0 && CS_len > 2) {

                    rgb[a++] = (byte) ((255 - (CS[0] & 255))*mask);

                    rgb[a++] = (byte) ((255 - (CS[1] & 255))*mask);

                    rgb[a++] = (byte) ((255 - (CS[2] & 255))*mask);
                } else {
                    a += 3;
                }

            } else {
                //index into the colour table
                offset = (aData & 255) * 3;

                if (offset < CS_len) {
                    rgb[a++] = CS[offset];
                    rgb[a++] = CS[offset + 1];
                    rgb[a++] = CS[offset + 2];
                } else {
                    a += 3;
                }
            }

            // offset stays 0 in mask mode and mask stays 0 in table mode, so alpha is 255 exactly
            // when the sample is 0, and 0 otherwise.
            if (isSMask) {
                if ((offset == 0) && (mask == 0f)) {
                    rgb[a++] = (byte) 255;
                } else {
                    rgb[a++] = 0;
                }

            }
        }
    }

    private static void expand4Bit(final int w, final byte[] data, final byte[] CS, final boolean isSMask, final int size, final byte[] rgb) {
        int a = 0;
        int offset;
        // Shift amounts take the high nibble first, then the low one.
        final int[] tmpByte = {4, 0};
        int c = 0;
        for (final byte aData : data) {

            //do first pixel and second
            for (int ii = 0; ii < 2; ii++) {

                //index into the colour table
                offset = ((aData >> tmpByte[ii]) & 15) * 3;

                if (a >= size) {
                    break;
                }
                if (CS != null && offset + 2 < CS.length) {
                    rgb[a++] = CS[offset];
                    rgb[a++] = CS[offset + 1];
                    rgb[a++] = CS[offset + 2];
                } else {
                    a += 3;
                }
                if (isSMask) {
                    rgb[a++] = 0; //alpha
                }
                c++;
                // After w samples the rest of the byte is dropped so each row starts on a new
                // input byte; with an odd w the low nibble ending a row is skipped.
                if (c == w) {
                    c = 0;
                    break;
                }
            }
        }
    }

    /**
     * ii is the alpha written for a 0 bit in alpha mode; decodeImageData passes 0xff, while
     * unpackBits passes 0 with alpha mode off.
     */
    private static void expand1Bit(final int w, final byte[] data, final byte[] CS, final boolean isSMask, final int size, final int ii, final byte[] rgb) {
        int a = 0;
        int c = 0;
        int offset;
        for (final byte aData : data) {

            for (int bit = 0; bit < 8; bit++) {
                // Bits are taken most significant first: loop step 0 reads bit 7 of the byte.
                offset = (aData >> 7 - bit) & 1;

                if (a >= size) {
                    break;
                }

                if (isSMask) {
                    offset *= 3;

                    if (CS != null && offset + 2 < CS.length) {
                        rgb[a++] = CS[offset];
                        rgb[a++] = CS[offset + 1];
                        rgb[a++] = CS[offset + 2];
                    } else {
                        a += 3;
                    }

                    // offset is still 0 only for a 0 bit, so 0 bits get alpha ii and 1 bits get 0.
                    if (offset == 0) {
                        rgb[a++] = (byte) ii;
                    } else {
                        rgb[a++] = 0;
                    }

                } else if (CS == null) {

                    // Without a table the output is one byte per bit, 1 giving 255 (as -1) and 0
                    // giving 0.
                    if (offset == 1) {
                        rgb[a++] = -1;
                    } else {
                        rgb[a++] = 0;
                    }

                } else if (CS.length == 2) {
                    // A two-entry table holds one grey byte per bit value, copied to all three
                    // channels.
                    final byte val = CS[offset];
                    for (int i = 0; i < 3; i++) {
                        rgb[a++] = val;
                    }
                } else {
                    offset *= 3;

                    if (offset + 2 < CS.length) {
                        for (int i = 0; i < 3; i++) {
                            rgb[a++] = CS[offset + i];
                        }
                    } else {
                        a += 3;
                    }
                }
                c++;
                // Rows restart on a byte boundary: with w 10 a row spans two bytes and the last
                // six bits of the second are dropped.
                if (c == w) {
                    c = 0;
                    break;
                }
            }
        }
    }

    private static void expand2Bit(final int w, final byte[] data, final byte[] CS, final boolean isSMask, final int size, final byte[] rgb) {
        int offset;
        int a = 0;
        // The shifts read the four 2-bit fields from the most significant end.
        final int[] tmpByte = {6, 4, 2, 0};
        int c = 0;
        for (final byte aData : data) {

            for (int ii = 0; ii < 4; ii++) {
                if (a >= size) {
                    break;
                }

                if (CS == null) {
                    // Shifting left by 0, 2, 4 and 6 brings each field into the top two bits; 0xE4
                    // yields 192, 128, 64, 0, with 192 raised to 255.
                    offset = tmpByte[3 - ii];
                    offset = (aData << offset) & 192;
                    if (offset == 192) {
                        offset = 255;
                    }
                    rgb[a++] = (byte) offset;
                } else {
                    //2 bits as value 0-3
                    offset = (aData >> tmpByte[ii]) & 3;

                    offset *= 3;

                    if (offset + 2 < CS.length) {
                        rgb[a++] = CS[offset];
                        rgb[a++] = CS[offset + 1];
                        rgb[a++] = CS[offset + 2];
                    } else {
                        a += 3;
                    }
                    if (isSMask) {
                        rgb[a++] = 0;
                    }
                }
                c++;
                // As in the other expanders, a row restarts on a fresh input byte after w samples.
                if (c == w) {
                    c = 0;
                    break;
                }
            }
        }
    }

    /**
     * Builds a three-band interleaved byte raster over rgb itself, with a row stride of w*3 and
     * bands at offsets 0, 1, 2; rgb needs at least w*h*3 bytes.
     */
    public static Raster createRaster(byte[] rgb, int w, int h) {

        final DataBufferByte buf = new DataBufferByte(rgb, rgb.length);
        return Raster.createInterleavedRaster(buf, w, h, w * 3, 3, new int[]{0, 1, 2}, null);
    }

    public ImageHelper(final HuffmanNode node) {
        super();
        this.node = node;
    }

}
