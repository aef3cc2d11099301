/*
 * Static helpers shared by the image and page rendering code. detectFormat classifies a buffer by
 * its leading bytes. decodeSubbands and composeSubbands run a forward and an inverse
 * two-dimensional wavelet transform over float sample arrays. applyPredictor undoes TIFF and PNG
 * row predictors between two streams, and mergeSMask with its scaling helpers merges image colour
 * bytes and a soft mask into RGBA bytes. The other methods build PDF function and object
 * instances, update a TextMatrix graphics state, send paths and images to a RenderTarget, and
 * compute print and page transforms. The class has no mutable fields, but many methods change the
 * arrays, PathData or TextMatrix passed to them, so callers must not assume their inputs survive
 * unchanged.
 */
package app.image;

import app.jpeg2000.block.Subband;
import image.decode.BigEndianReader;
import app.image.pixel.ByteBinaryPixelReader;
import app.image.pixel.ByteGrayPixelReader;
import app.image.pixel.ByteIndexedPixelReader;
import app.image.pixel.DefaultPixelReader;
import app.image.pixel.FourByteAbgrPixelReader;
import app.image.pixel.FourByteAbgrPrePixelReader;
import app.image.pixel.IntArgbPixelReader;
import app.image.pixel.IntArgbPrePixelReader;
import app.image.pixel.IntBgrPixelReader;
import app.image.pixel.IntRgbPixelReader;
import image.decode.LittleEndianReader;
import image.decode.PixelReader;
import app.image.pixel.ThreeByteBgrPixelReader;
import app.image.pixel.Ushort555RgbPixelReader;
import app.image.pixel.Ushort565RgbPixelReader;
import app.image.pixel.UshortGrayPixelReader;
import app.sound.synth.ClipPath;
import org.jpedal.clip.RenderTarget;
import org.jpedal.model.PathData;
import org.jpedal.objects.TextMatrix;
import org.jpedal.pdf.ShapeArea;
import pdfengine.core.graphics.shading.paint.ShadingPatternPaint;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.Raster;
import java.awt.print.PageFormat;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jpedal.color.ColorMapping;
import org.jpedal.g.ExponentialFunction;
import org.jpedal.g.StitchingFunction;
import org.jpedal.color.DefaultColorSpace;
import org.jpedal.color.DeviceGrayColorSpace;
import org.jpedal.color.PatternColorSpace;
import org.jpedal.color.PdfColor;
import org.jpedal.color.PdfColorSpace;
import org.jpedal.color.PdfPaint;
import org.jpedal.color.TransformedTexturePaint;
import org.jpedal.decode.FloatArrayObject;
import org.jpedal.codec.DecoderBase;
import org.jpedal.decode.ArrayObject;
import org.jpedal.decode.ByteArrayObject;
import org.jpedal.decode.IntArrayObject;
import org.jpedal.decode.ObjectRefParser;
import org.jpedal.io.ObjectList;
import org.jpedal.model.objects.FormObject;
import org.jpedal.model.pdf.GraphicsStateObject;
import org.jpedal.model.pdf.PdfDictObject;
import org.jpedal.model.pdf.PdfStreamObject;
import org.jpedal.model.pdf.PropertyObject;
import org.jpedal.objects.dictionary.RefObject;
import org.jpedal.objects.pdf.PatternObject;
import org.jpedal.objects.pdf.PdfArray;
import org.jpedal.objects.pdf.PdfName;
import org.jpedal.pdf.objects.ObjectReference;
import org.jpedal.pdf.objects.PageObject;
import org.jpedal.pdf.objects.PdfNamedObject;
import org.jpedal.pdf.objects.PdfObject;
import org.jpedal.n.d.ah;
import org.jpedal.n.d.aj;
import org.jpedal.n.d.al;
import org.jpedal.utils.NumberParser;

/**
 * static helpers for image detection, decoding and rendering
 */
public class AbstractImageWriter {

    private static final int CMAP_83pv_RKSJ_H = 1763648115;
    private static final int CMAP_90msp_RKSJ_H = 1813470326;
    private static final int CMAP_90msp_RKSJ_V = 1813470340;
    private static final int CMAP_90ms_RKSJ_H = 1713381232;
    private static final int CMAP_90ms_RKSJ_UCS2 = 2105099041;
    private static final int CMAP_90ms_RKSJ_V = 1713381246;
    private static final int CMAP_90pv_RKSJ_H = 1763712883;
    private static final int CMAP_90pv_RKSJ_UCS2 = -2139339999;
    private static final int CMAP_90pv_RKSJ_UCS2C = 2084774291;
    private static final int CMAP_Add_RKSJ_H = 1461137511;
    private static final int CMAP_Add_RKSJ_V = 1461137525;
    private static final int CMAP_Adobe_CNS1_3 = 1764904787;
    private static final int CMAP_Adobe_CNS1_UCS2 = 1971082577;
    private static final int CMAP_Adobe_GB1_4 = 1145515610;
    private static final int CMAP_Adobe_GB1_UCS2 = 2069326384;
    private static final int CMAP_Adobe_Japan1_4 = -1755020442;
    private static final int CMAP_Adobe_Japan1_UCS2 = -2018867323;
    private static final int CMAP_Adobe_Korea1_2 = -1955429016;
    private static final int CMAP_Adobe_Korea1_UCS2 = -1952541305;
    private static final int CMAP_B5pc_H = 1077088029;
    private static final int CMAP_B5pc_UCS2 = 710104593;
    private static final int CMAP_B5pc_UCS2C = 1398149437;
    private static final int CMAP_B5pc_V = 1077088043;
    private static final int CMAP_CNS_EUC_H = 1127610944;
    private static final int CMAP_CNS_EUC_V = 1127610958;
    private static final int CMAP_ETen_B5_H = 909785898;
    private static final int CMAP_ETen_B5_UCS2 = 927554877;
    private static final int CMAP_ETen_B5_V = 909785912;
    private static final int CMAP_euc_h = 1160969581;
    private static final int CMAP_euc_v = 1160969595;
    private static final int CMAP_Ext_RKSJ_H = 1729574011;
    private static final int CMAP_Ext_RKSJ_V = 1729574025;
    private static final int CMAP_gb_euc_h = 2086992493;
    private static final int CMAP_gb_euc_v = 2086992507;
    private static final int CMAP_gbk2k_h = 41037683;
    private static final int CMAP_gbk2k_v = 41037697;
    private static final int CMAP_GBK_EUC_H = 925760068;
    private static final int CMAP_GBK_EUC_UCS2 = 1363824892;
    private static final int CMAP_GBK_EUC_V = 925760082;
    private static final int CMAP_GBKp_EUC_H = 1079185727;
    private static final int CMAP_GBKp_EUC_V = 1079185741;
    private static final int CMAP_GBpc_EUC_H = 1699090751;
    private static final int CMAP_GBpc_EUC_UCS2 = 1282959635;
    private static final int CMAP_GBpc_EUC_UCS2C = 2020152159;
    private static final int CMAP_GBpc_EUC_V = 1699090765;
    private static final int CMAP_GBT_EUC_H = 926349892;
    private static final int CMAP_GBT_EUC_V = 926349906;
    private static final int CMAP_h = 56;
    private static final int CMAP_HKscs_B5_H = 1429755952;
    private static final int CMAP_HKscs_B5_V = 1429755966;
    private static final int CMAP_KSC_EUC_H = 1210448456;
    private static final int CMAP_KSC_EUC_V = 1210448470;
    private static final int CMAP_KSCms_UHC_H = 1433476432;
    private static final int CMAP_KSCms_UHC_HW_H = 1350331957;
    private static final int CMAP_KSCms_UHC_HW_V = 1350331971;
    private static final int CMAP_KSCms_UHC_UCS2 = 1567134751;
    private static final int CMAP_KSCms_UHC_V = 1433476446;
    private static final int CMAP_KSCpc_EUC_H = 1700863296;
    private static final int CMAP_KSCpc_EUC_UCS2 = 1299743775;
    private static final int CMAP_KSCpc_EUC_UCS2C = 2021924704;
    private static final int CMAP_UniCNS_UCS2_H = -2076691090;
    private static final int CMAP_UniCNS_UCS2_V = -2076691076;
    private static final int CMAP_UniGB_UCS2_H = 1513970498;
    private static final int CMAP_UniGB_UCS2_V = 1513970512;
    private static final int CMAP_UniJIS_UCS2_H = -2076689303;
    private static final int CMAP_UniJIS_UCS2_HW_H = 1772827988;
    private static final int CMAP_UniJIS_UCS2_HW_V = 1772828002;
    private static final int CMAP_UniJIS_UCS2_V = -2076689289;
    private static final int CMAP_UniKS_UCS2_H = 1799183174;
    private static final int CMAP_UniKS_UCS2_V = 1799183188;
    private static final int CMAP_v = 70;
    private static final int CMAP_ETenms_B5_H = 1347904586;
    private static final int CMAP_ETenms_B5_V = 1347904600;

    /**Turns a byte array and returns the image file type*/
    public static ImageType detectFormat(final byte[] data) {
        // The checks run in this fixed order and the first match decides. Earlier tests claim data
        // before later ones: data matching both this test and the HEIF test is reported as
        // AVIF_IMAGE. This first test indexes data[4] to data[7] without a length check, and bytes
        // up to data[23] once those match. A buffer shorter than that raises
        // ArrayIndexOutOfBoundsException instead of returning UNSUPPORTED_IMAGE.
        if (matchesMP4Header(data)) return ImageType.AVIF_IMAGE;
        else if (matchesBmpHeader(data)) return ImageType.BMP_IMAGE;
        else if (matchesDicomHeader(data)) return ImageType.DICOM_IMAGE;
        else if (matchesEmfHeader(data)) return ImageType.EMF_IMAGE;
        else if (matchesGif(data)) {
            // Only data that passed the GIF signature reaches the frame walk. It is the most
            // expensive test here because it steps through the LZW codes of up to two frames.
            if (matchesAnimatedGifHeader(data)) return ImageType.ANIMATED_GIF;
            else return ImageType.GIF_IMAGE;
        } else if (matchesHeifHeader(data)) {
            // The value 943015475 is one of the three values matchesHeifHeader accepts. Found at
            // offset 8 or 20 it selects the multi-frame type. A match only at offset 16, or on
            // either of the other two values, gives HEIC_IMAGE.
            if (readIntAt(data, 8) == 943015475) return ImageType.HEIC_MULTI_FRAME_IMAGE;
            if (readIntAt(data, 20) == 943015475) return ImageType.HEIC_MULTI_FRAME_IMAGE;
            return ImageType.HEIC_IMAGE;
        } else if (matchesJpegHeader(data)) return ImageType.JPEG_IMAGE;
        else if (matchesJpegXlHeader(data)) return ImageType.JPEG_XL_IMAGE;
        else if (matchesJpx(data)) return ImageType.JPEG2000_IMAGE;
        else if (matchesPngHeader(data)) return ImageType.PNG_IMAGE;
        else if (matchesPsdHeader(data)) return ImageType.PSD_IMAGE;
        else if (matchesTiffHeader(data)) return ImageType.TIFF_IMAGE;
        else if (matchesWebpHeader(data)) return ImageType.WEBP_IMAGE;
        else if (matchesSgiImageHeader(data)) return ImageType.SGI_IMAGE;
        else if (matchesWmfHeader(data)) return ImageType.WMF_IMAGE;
        // Reached only when no signature matched; the GIF and HEIF branches always return from
        // inside.
        return ImageType.UNSUPPORTED_IMAGE;
    }

    // big-endian int of 4 bytes with 48 taken off each byte first
    private static int readIntAt(byte[] signature, int sigRegionOffset) {
        int result = 0;
        int shift = 0;
        // Walks from the last byte to the first, so the byte at offset + 3 lands in bits 0-7 and
        // the byte at offset lands in bits 24-31. For example, bytes '0', '0', '0', '1' yield 1. A
        // byte below 48 becomes negative, and because values are added rather than ORed it borrows
        // from the higher bytes. Every signature constant compared against this result is in this
        // shifted form.
        for (int i = 3; i >= 0; --i) {
            int byt = signature[sigRegionOffset + i];
            byt-=48;
            result += (byt << shift);
            shift += 8;
        }
        return result;
    }

    /**
     * The four bytes at offsets 4 to 7 must match first. The data is then accepted if the
     * readIntAt value at offset 8, 16 or 20 equals the single value tested. matchesHeifHeader
     * requires the same four bytes, so detectFormat's ordering decides which type such data gets.
     */
    private static boolean matchesMP4Header(final byte[] data) {
        if (data[4] == (byte) 0x66 && data[5] == (byte) 0x74 &&
                data[6] == (byte) 0x79 && data[7] == (byte) 0x70) {
            int subMatch = readIntAt(data, 8);
            if (subMatch == 826685750) return true;
            subMatch = readIntAt(data, 16);
            if (subMatch == 826685750) return true;
            subMatch = readIntAt(data, 20);
            if (subMatch == 826685750) return true;
        }
        return false;
    }

    /**
     * Only two bytes are compared, so any data starting with them is classed as BMP. Because this
     * test runs second, it claims such data before every later format.
     */
    private static boolean matchesBmpHeader(final byte[] data) {
        int signature = (data[0] & 0xFF) | ((data[1] & 0xFF) << 8); // 'BM' in little-endian
        return signature == 0x4D42;
    }

    private static boolean matchesDicomHeader(final byte[] data) {
        // Requires more than 132 bytes even though only offsets 128 to 131 are read. Shorter data
        // returns false rather than throwing.
        if (data.length > 132) {
            // Check for 'DICM' magic marker
            return data[128] == (byte) 0x44 && data[129] == (byte) 0x49 &&
                    data[130] == (byte) 0x43 && data[131] == (byte) 0x4D;
        }
        return false;
    }

    /**
     * Any data whose first int reads as 1 passes. This test runs before GIF, JPEG and the rest, so
     * it claims such data ahead of them.
     */
    private static boolean matchesEmfHeader(final byte[] data) {
        // first little-endian int is the EMF record type
        if (new LittleEndianReader(data).readInt() == 1) return true;
        return false;
    }

    private static boolean matchesGif(final byte[] data) {
        // Check if the file starts with "GIF87a" or "GIF89a"
        return data[0] == 'G' && data[1] == 'I' && data[2] == 'F' &&
                data[3] == '8' && (data[4] == '7' || data[4] == '9') && data[5] == 'a';
    }

    // true once more than one image descriptor has been read
    private static boolean matchesAnimatedGifHeader(final byte[] data) {

        // Extension blocks introduced by 0x21 are skipped whole. Any other introducer byte,
        // including the trailer, stops the walk, so a file whose second frame follows an
        // unrecognised byte returns false.
        int frameCount = 0;

        final LittleEndianReader reader = new LittleEndianReader(data);
        reader.skip(6);  // Skip signature

        // This logical screen size, not each frame's own size, sets the pixel count that
        // variableLzwDecompress walks for every frame.
        final int width = reader.readShort();
        final int height = reader.readShort();
        final int packed = reader.readByte();
        reader.skip(2); // background colour index and pixel aspect ratio

        // Global Color Table
        if ((packed >> 7) == 1) {
            // The low three bits give the table size exponent: a value of 7 means 1 << 8 = 256
            // entries, skipped as 768 bytes. The top-bit test holds for packed values 128 to 255.
            int gctSize = 1 << ((packed & 0x07) + 1);
            for (int i = 0; i < gctSize; i++) {
                reader.skip(3);
            }
        }

        boolean endReached = false;

        while (!endReached && reader.getPosition() < reader.getLength()) {
            final int intro = reader.readByte();

            switch (intro) {
                case 0x21: // Extension
                    reader.skip(1);
                    // After the label byte, each data sub-block is skipped by its size byte until
                    // a zero-size terminator. Skipping zero bytes before the break leaves the
                    // reader on the next introducer.
                    while (true) {
                        int blockSize = reader.readByte();
                        reader.skip(blockSize);
                        if (blockSize == 0) {
                            break; }
                    }
                    break;

                case 0x2C: // Image Descriptor
                    // Consumes the descriptor, any local colour table and all LZW sub-blocks of
                    // the frame, so the next read lands on the following introducer byte.
                    variableLzwDecompress(reader, width, height);
                    frameCount++;
                    break;

                default:
                    endReached = true;
                    break;
            }
            if (frameCount > 1) return true;
        }
        return false;
    }

    // walks the LZW data of one frame to move the reader past it
    private static void variableLzwDecompress(final LittleEndianReader reader, final int width, final int height) {
        reader.skip(8);  // imageLeft, imageTop, imageWidth, imageHeight

        int packed = reader.readByte();
        boolean hasLCT = (packed & 0x80) != 0;
        // Same size rule as the global table: 2 << n equals 1 << (n + 1), so n = 2 gives 8 RGB
        // entries of 3 bytes each.
        int lctSize = 2 << (packed & 0x07);

        if (hasLCT) {
            for (int i = 0; i < lctSize; i++) {
                reader.skip(3); // RGB triplet
            }
        }

        final int lzwMinCodeSize = reader.readByte();
        // A minimum code size above 11 would start codes at 13 bits, beyond the 4096-entry table.
        // In that case the method returns with the reader still at the first size byte of the
        // frame data.
        if (lzwMinCodeSize > 11) {
            return; // codes are at most 12 bits wide, so the table cannot hold this code size
        }

        // Each slot holds the code that the table entry at that index extends. Only chain lengths
        // matter here, so suffix pixels are never stored.
        final int[] lzwStack = new int[4096];  // Max LZW code table size (2^12)
        final byte[] lzwPixelStack = new byte[256];  // current data sub-block
        // With a minimum code size of 2, clearCode is 4, the end code 5 and the first free code 6.
        // Codes then start 3 bits wide with mask 7.
        final int clearCode = 1 << lzwMinCodeSize;
        final int endOfInformationCode = clearCode + 1;
        int availableCode = clearCode + 2;
        int previousCode = -1;  // -1 indicates no previous code
        int currentCodeSize = lzwMinCodeSize + 1;
        int currentBitMask = (1 << currentCodeSize) - 1;
        // pixelStackPointer counts pixels produced by the current code that have not yet been
        // tallied. Each pass of the outer loop tallies one, and the loop stops once width * height
        // pixels are accounted for.
        int pixelCount = 0;
        int lastByteIndex = 0;
        int pixelStackPointer = 0;
        int blockSize = 0;
        int availableBitCount = 0;
        int codeBits = 0;

        // Each iteration does one of three things: loads a byte into the bit buffer, consumes a
        // code, or tallies one pending pixel. A new code is read only when no pixels are pending.
        while (pixelCount < width * height) {
            if (pixelStackPointer == 0) {
                // Sub-blocks are read whole into lzwPixelStack, so the reader always sits on a
                // size byte between them. A size of zero ends the frame walk at once, since the
                // terminator has already been consumed.
                if (availableBitCount < currentCodeSize) {
                    // load a new data sub-block
                    if (blockSize == 0) {
                        int count = 0;
                        final int size = reader.readByte();
                        if (size > 0) {
                            count = size;
                            reader.setPosition(reader.getPosition());
                            for (int i = 0; i < count; i++) {
                                lzwPixelStack[i] = (byte) reader.readByte();
                            }
                        }
                        blockSize = count;
                        if (count <= 0) {
                            return; // no more data
                        }
                        lastByteIndex = 0;
                    }

                    // Each new byte enters the bit buffer above the bits already held, so codes
                    // are taken least significant bit first.
                    codeBits += ((lzwPixelStack[lastByteIndex] & 255) << availableBitCount);
                    availableBitCount += 8;
                    ++lastByteIndex;
                    --blockSize;
                    continue;
                }

                int currentCode = codeBits & currentBitMask;
                codeBits >>= currentCodeSize;
                availableBitCount -= currentCodeSize;

                // A code above the next free code, or the end code, stops decoding. The trailing
                // loop below then skips whatever sub-blocks remain.
                if (currentCode > availableCode || currentCode == endOfInformationCode) {
                    break;
                }
                // A clear code restores the initial width, mask and next free code, and forgets
                // the previous code.
                if (currentCode == clearCode) {
                    currentCodeSize = lzwMinCodeSize + 1;
                    currentBitMask = (1 << currentCodeSize) - 1;
                    availableCode = clearCode + 2;
                    previousCode = -1;
                    continue;
                }
                // The first code after a clear is a single root pixel and adds no table entry.
                if (previousCode == -1) {
                    // first code after a clear
                    pixelStackPointer++;
                    previousCode = currentCode;
                    continue;
                }
                final int inCode = currentCode;
                // A code equal to the next free code is the entry being defined now. It expands to
                // the previous code's string plus one pixel, so one pixel is counted here and the
                // walk continues from previousCode.
                if (currentCode == availableCode) {
                    pixelStackPointer++;
                    currentCode = previousCode;
                }

                // Follows prefix links back to a root, counting one pixel per link. Codes at or
                // below clearCode are roots and end the walk.
                while (currentCode > clearCode) {
                    pixelStackPointer++;
                    currentCode = lzwStack[currentCode];
                }

                // With 4096 entries the table is full. Decoding stops rather than writing past the
                // end of lzwStack.
                if (availableCode >= 4096) {
                    break;
                }
                // Records the new entry as an extension of previousCode. The increment counts the
                // root pixel that the chain walk stopped on.
                lzwStack[availableCode] = previousCode;
                pixelStackPointer++;
                ++availableCode;
                // Widens codes when the next free code reaches a power of two. For example, with
                // width 3 (mask 7) and availableCode becoming 8, 8 & 7 is 0, so the width becomes
                // 4 and the mask 7 + 8 = 15. Widths stop at 12 bits because 4096 never triggers
                // this.
                if ((availableCode & currentBitMask) == 0 && availableCode < 4096) {
                    ++currentCodeSize;
                    currentBitMask += availableCode;
                }

                previousCode = inCode;
            }

            --pixelStackPointer;
            ++pixelCount;
        }

        // skip what is left of the frame data up to and including the block terminator
        int remaining;
        // Reading starts at a size byte because whole sub-blocks were consumed above. The zero
        // terminator ends the loop after being read, leaving the reader on the next introducer.
        while ((remaining = reader.readByte()) > 0) {
            reader.skip(remaining);
        }
    }

    /**
     * Same layout as matchesMP4Header but with three accepted values. Offsets 8, 16 and 20 are
     * tried in turn, and each needs four readable bytes there.
     */
    private static boolean matchesHeifHeader(final byte[] data) {
        if (data[4] == (byte) 0x66 && data[5] == (byte) 0x74 &&
                data[6] == (byte) 0x79 && data[7] == (byte) 0x70) {
            int subMatch = readIntAt(data, 8);
            if (subMatch == 943012147 || subMatch == 943012168 || subMatch == 943015475) return true;
            subMatch = readIntAt(data, 16);
            if (subMatch == 943012147 || subMatch == 943012168 || subMatch == 943015475) return true;
            subMatch = readIntAt(data, 20);
            if (subMatch == 943012147 || subMatch == 943012168 || subMatch == 943015475) return true;
        }
        return false;
    }

    private static boolean matchesJpegHeader(final byte[] data) {
        // JPEG files start with 0xFFD8
        return (data[0] & 0xFF) == 0xFF && (data[1] & 0xFF) == 0xD8;
    }

    private static boolean matchesJpegXlHeader(final byte[] data) {
        // JPEG XL: naked codestream header or 12 byte container signature
        if ((data[0] & 0xFF) == 0xFF && (data[1] & 0xFF) == 0x0A) {
            return true;
        }
        // Compared against the first 12 bytes. Any difference returns false immediately from
        // inside the loop.
        byte[] JXL_SIG = {0x00, 0x00, 0x00, 0x0C, 0x4A, 0x58, 0x4C, 0x20, 0x0D, 0x0A, (byte) 0x87, 0x0A};
        boolean match = true;
        for (int i = 0; i < 12; i++) {
            if (data[i] != JXL_SIG[i]) {
                return false;
            }
        }
        return match;
    }

    private static boolean matchesJpx(final byte[] data) {
        // The two-byte raw codestream test comes first. Otherwise the first two big-endian ints
        // must be a box length and a box type.
        if ((data[0] & 0xFF) == 0xFF && (data[1] & 0xFF) == 0x4F) {
            // It's a raw codestream (SOC marker)
            return true;
        }

        // Try reading as JP2 box
        BigEndianReader reader = new BigEndianReader(data);
        int boxLength = reader.readInt();
        int boxType = reader.readInt();

        // Only a first box of length exactly 12 with this type counts. Any other length, even with
        // the right type, falls through to false.
        if (boxLength == 12 && boxType == 0x6A502020) {
            // Signature box found - JP2 format
            return true;
        }

        return false;
    }

    private static boolean matchesPngHeader(final byte[] data) {
        // PNG header is 89 50 4E 47 0D 0A 1A 0A
        byte[] PNG_HEADER = {(byte) 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A};
        // Byte-by-byte compare of the eight signature bytes, so data must be at least 8 bytes
        // long.
        for (int i = 0; i < PNG_HEADER.length; i++) {
            if (data[i] != PNG_HEADER[i]) {
                return false;
            }
        }
        return true;
    }

    private static boolean matchesPsdHeader(final byte[] data) {
        // PSD signature is '8BPS' (0x38425053)
        int signature = new BigEndianReader(data).readInt();
        return signature == 0x38425053;
    }

    /**
     * Only the byte-order mark is checked, not the version number after it. Any data starting with
     * two 0x49 or two 0x4D bytes that earlier tests did not claim is reported as TIFF.
     */
    private static boolean matchesTiffHeader(final byte[] data) {
        // TIFF header: either little-endian (II) or big-endian (MM)
        return ((data[0] == 0x49 && data[1] == 0x49) ||
                (data[0] == 0x4D && data[1] == 0x4D));
    }

    /**
     * Both ints pass through readIntAt, so the two constants are in its shifted form, not plain
     * ASCII packing.
     */
    private static boolean matchesWebpHeader(final byte[] data) {
        // "RIFF" at the start
        int riff = readIntAt(data, 0);
        // "WEBP" at 8
        int webp = readIntAt(data, 8);
        return riff == 572069398 && webp == 655692320;
    }

    /**
     * data[0] is not masked before shifting, so it contributes positively only for values 0 to
     * 127. The value 474 requires bytes 0x01 and 0xDA, and a storage byte of 0 or 1 must follow.
     */
    private static boolean matchesSgiImageHeader(final byte[] data) {
        // SGI magic number is 474 in bytes 0-1
        int magic = (data[0] << 8) | (data[1] & 0xFF);
        if (magic != 474) {
            return false;
        }

        // Check storage type (byte 2): 0 = uncompressed, 1 = RLE
        int storage = data[2];
        if (storage != 0 && storage != 1) {
            return false;
        }

        return true;
    }

    private static boolean matchesWmfHeader(final byte[] data) {
        // placeable WMF key as first little-endian int
        if (new LittleEndianReader(data).readInt() == -1698247209) return true;
        return false;
    }

    /**
     * The class is used only through its static methods; the constructor is protected and does
     * nothing.
     */
    protected AbstractImageWriter() {}

    /**
     * forward wavelet decomposition into subbands, lowest band first
     */
    public static List decodeSubbands(float[] image, int width, int height, int levels, boolean unreversible) {

        // Each level splits the current low band into four and keeps the low part for the next
        // level. The details are appended HH, LH, HL and the list is reversed at the end, so two
        // levels give LL2, HL2, LH2, HH2, HL1, LH1, HH1. The first level lifts `image` in place,
        // overwriting the caller's array. With levels of 0 the list holds only a band wrapping the
        // input.
        Subband root = new Subband();
        final List subbands = new ArrayList<>();

        root.width = width;
        root.height = height;
        root.coefficients = image;

        for (int lev = 1; lev <= levels; lev++) {

            // Passes the full original width and height along with the level number. decompose
            // derives each band's size as ceil(size / 2^lev) from these, not from the input band.
            final Subband[] subs = decompose(root, width, height, lev, unreversible);
            root = subs[0];

            //add the three detail parts
            for (int j = 3; j > 0; j--) {
                Subband sb = subs[j];
                subbands.add(sb);
            }
        }
        subbands.add(root); //add last part
        //be sure its in correct order
        Collections.reverse(subbands);

        return subbands;
    }

    /**
     * Decomposes level 'm' of the given input image.
     */
    private static Subband[] decompose(Subband in, int width, int height, int m, boolean irreversible) {

        // lineTmp has room for the longer side plus 4 padding samples at each end, the layout
        // liftSegment works in.
        final float[] lineTmp = new float[Math.max(in.height + 8, in.width + 8)];

        final int startH = 0;
        final int startW = 0;
        // endH holds the band width and endW its height, so x runs over columns and y over rows in
        // the loops below.
        final int endH = startH + in.width;
        final int endW = startW + in.height;
        final int rowwidth = in.width;
        // Columns are done first. Each column is gathered into columnIn, lifted with length
        // in.height and written back before any row is touched, so the row pass sees column-lifted
        // values.
        final float[] columnIn = new float[in.height];

        // do lifting on columns
        for (int x = startH; x < endH; x++) {

            // get the column
            for (int y = startW; y < endW; y++) {
                columnIn[y] = in.coefficients[(y - startW) * rowwidth + (x - startH)];
            }

            liftSegment(columnIn, 0, in.height, lineTmp, irreversible);

            //write back values
            for (int y = startW; y < endW; y++) {
                in.coefficients[(y - startW) * rowwidth + (x - startH)] = columnIn[y];
            }

        }

        // now do lifting on rows
        for (int y = startW; y < endW; y++) {
            // Each row is lifted in place inside in.coefficients, starting at y * rowwidth with
            // length in.width.
            liftSegment(in.coefficients, (y - startW) * rowwidth, endH, lineTmp, irreversible);
        }

        Subband ll, hl, lh, hh;

        // break result arrays into different subbands
        ll = new Subband();
        // numSamples is 2^m and numSamples2 is 2^(m-1). The low band keeps ceil(size / 2^m)
        // samples and the high band ceil((size - 2^(m-1)) / 2^m). For width 9, level 1 gives 5 low
        // and 4 high; level 2 gives 3 and 2, which together split the 5-wide low band.
        int numSamples = 1 << m;
        int numSamples2 = 1 << (m - 1);
        ll.width = (int) Math.abs(Math.ceil(1.0 * width / numSamples));
        ll.height = (int) Math.abs(Math.ceil(1.0 * height / numSamples));
        ll.coefficients = new float[ll.width * ll.height];

        int h1 = in.width;
        int w1 = ll.width;
        float[] hh1 = in.coefficients;
        float[] hh2 = ll.coefficients;
        // LL takes even rows and even columns. For a 5 x 5 input, (endW + 1) >> 1 gives 3 rows and
        // (endH + 1) >> 1 gives 3 columns; the do-while always copies at least one sample per row.
        int h_2 = (endW + 1) >> 1;
        int w_2 = (endH + 1) >> 1;
        int y = 0;
        while (true) {
            int y3 = y << 1;
            int x = 0;
            do {
                hh2[y * w1 + x] = hh1[y3 * h1 + 2 * x];
            } while (++x < w_2);
            if (++y >= h_2) {
                break;
            }
        }
        // The type codes are LL 0, LH 1, HL 2 and HH 3, while the returned array is ordered LL,
        // HL, LH, HH.
        ll.type = 0;

        hl = new Subband();
        // HL takes even rows and odd columns, endH >> 1 of them per row; a 5-wide input gives 2.
        hl.width = (int) Math.abs(Math.ceil((1.0 * width - numSamples2) / numSamples));
        hl.height = ll.height;
        hl.coefficients = new float[hl.width * hl.height];

        h1 = in.width;
        w1 = hl.width;
        hh1 = in.coefficients;
        hh2 = hl.coefficients;
        h_2 = (endW + 1) >> 1;
        w_2 = endH >> 1;
        y = 0;
        while (true) {
            int y3 = y << 1;
            int x = 0;
            do {
                hh2[y * w1 + x] = hh1[y3 * h1 + 2 * x + 1];
            } while (++x < w_2);
            if (++y >= h_2) {
                break;
            }
        }
        hl.type = 2;

        // LH takes odd rows and even columns, endW >> 1 rows.
        lh = new Subband();
        lh.width = ll.width;
        lh.height = (int) Math.abs(Math.ceil((1.0 * height - numSamples2) / numSamples));
        lh.coefficients = new float[lh.width * lh.height];

        h1 = in.width;
        w1 = lh.width;
        hh1 = in.coefficients;
        hh2 = lh.coefficients;
        h_2 = endW >> 1;
        w_2 = (endH + 1) >> 1;
        y = 0;
        while (true) {
            int y3 = y << 1;
            int x = 0;
            do {
                hh2[y * w1 + x] = hh1[(y3 + 1) * h1 + 2 * x];
            } while (++x < w_2);
            if (++y >= h_2) {
                break;
            }
        }
        lh.type = 1;

        // HH takes odd rows and odd columns, so both counts round down.
        hh = new Subband();
        hh.width = hl.width;
        hh.height = lh.height;
        hh.coefficients = new float[hh.width * hh.height];

        h1 = in.width;
        w1 = hh.width;
        hh1 = in.coefficients;
        hh2 = hh.coefficients;
        h_2 = endW >> 1;
        w_2 = endH >> 1;
        y = 0;
        while (true) {
            int y3 = y << 1;
            int x = 0;
            do {
                hh2[y * w1 + x] = hh1[(y3 + 1) * h1 + 2 * x + 1];
            } while (++x < w_2);
            if (++y >= h_2) {
                break;
            }
        }
        hh.type = 3;

        Subband[] out = new Subband[4];
        out[0] = ll;
        out[1] = hl;
        out[2] = lh;
        out[3] = hh;

        return out;
    }

    /**
     * extends a segment symmetrically and applies the forward lifting to it
     */
    private static void liftSegment(float[] in, int startIn, int len, float[] lineTmp, boolean irreversible) {

        // Real samples sit at lineTmp[4 .. 4 + len), with four pad slots on each side that the
        // lifting loops read as neighbours.
        int offset = 4;

        // extend the input in a symmetric fashion
        System.arraycopy(in, startIn, lineTmp, 4, len);

        // Left pad: lineTmp[3], [2], [1] and [0] take in[startIn + 1] to in[startIn + 4]. This
        // mirrors about the first sample without repeating it.
        for (int i = 0; i != offset; i++) {
            int idx = startIn + i + 1;
            if (idx < in.length) {
                lineTmp[offset - 1 - i] = in[idx];
            }
        }

        // Right pad: the slots after the last sample take in[startIn + len - 2] backwards,
        // mirroring about the last sample. For len 6 they receive samples 4, 3, 2 and 1.
        for (int i = 0; i != offset; i++) {
            int idx = startIn + len - 2 - i;
            if (idx > 0) {
                lineTmp[offset + len + i] = in[idx];
            }
        }

        // invoke subband transformation
        if (irreversible) {
            // When irreversible is true, the integer floor-based steps run. The length passed
            // includes the 4 left padding samples.
            liftForward(len + offset, lineTmp);
        } else {
            // Otherwise the floating-point steps with the four lifting constants and the final
            // scaling run.
            liftInverse(len + offset, lineTmp);
        }

        // copy back
        System.arraycopy(lineTmp, offset, in, startIn, len);
    }

    /**
     * 5x3 reversible transformation (lossless)
     */
    private static void liftForward(int len, float[] in) {
        // Predict step: each odd index from 3 loses the floor of the mean of its even neighbours.
        // Index 4 is the first real sample, so odd indexes hold the high-pass values, and index 3
        // gives the update step a left neighbour. For example, 12 between 10 and 14 becomes 12 -
        // 12 = 0.
        for (int i = 2; i + 1 < len + 1; i += 2) {
            in[i + 1] -= (float) Math.floor((in[i] + in[i + 2]) / 2.0f);
        }

        // Update step: each even index from 4 gains floor((left + right + 2) / 4) of the new high
        // values. High neighbours 0 and 4 add floor(6 / 4) = 1. It must follow the predict step
        // because it reads the values that step produced.
        for (int i = 4; i < len; i += 2) {
            in[i] += (float) Math.floor((in[i - 1] + in[i + 1] + 2.0f) / 4.0f);
        }
    }

    /**
     * 9x7 irreversible transformation (lossy)
     */
    private static void liftInverse(int len, float[] in) {

        // Four lifting steps alternate between odd and even indexes: alpha on odd, beta on even,
        // gamma on odd, delta on even. Each starts one index later and ends one earlier, so the
        // padding absorbs the samples whose neighbours are not real. Even indexes end up
        // multiplied by 0.8128931, which is about 1 / k1, and odd ones by k1.
        float
                alpha = -1.5861343F,
                beta = -0.052980117F,
                gamma = 0.8829111F,
                delta = 0.44350687F,
                k1 = 1.2301741F;
        for (int i = 0; i + 1 < len + 3; i += 2) {
            in[i + 1] += alpha * (in[i] + in[i + 2]);
        }

        for (int i = 2; i < len + 2; i += 2) {
            in[i] += beta * (in[i - 1] + in[i + 1]);
        }

        for (int i = 3; i < len + 1; i += 2) {
            in[i] += gamma * (in[i - 1] + in[i + 1]);
        }

        for (int i = 4; i < len; i += 2) {
            in[i] = (in[i] + delta * (in[i - 1] + in[i + 1])) * 0.8128931F;
        }

        for (int i = 3; i < len; i += 2) {
            in[i] *= k1;
        }
    }

    /**
     * merges the subbands back into one band, lowest band first in the list
     */
    public static org.jpedal.o.d.TileSamples composeSubbands(final List subbands, final int decLevels, final int numComponents, final boolean useJPEG2000VerticalOrientation) {

        // Entry 0 is the lowest band. Each later entry is a TileSamples whose samples array is
        // already sized width x height for the next resolution and becomes that level's output.
        // The code writes only the even-row, even-column positions and leaves the rest as the
        // entry supplied them, so the list's arrays are overwritten.
        org.jpedal.o.d.TileSamples ll = (org.jpedal.o.d.TileSamples) subbands.get(0);
        for (int i = 1; i < subbands.size(); i++) {
            final org.jpedal.o.d.TileSamples lh = (org.jpedal.o.d.TileSamples) subbands.get(i);

            final int ll_width = ll.width;
            final int ll_height = ll.height;
            final int width = lh.width;
            final int height = lh.height;
            final int shift = width << 1;

            final float[] data = lh.samples;
            final float[] ll_data = ll.samples;

            // put the low band into every second sample of every second row
            int k = 0;
            // The low band goes into even columns of even rows, because each low row starts at y *
            // 2 * width. For width 8, low row 1 lands at offsets 16, 18, 20 and 22.
            for (int y = 0; y < ll_height; y++) {
                int data_off = y * shift;

                for (int x = 0; x < ll_width; x++, data_off += 2) {
                    data[data_off] = ll_data[k++];
                }
            }

            // Four pad slots at each end, as inverseLift expects.
            final float[] line = new float[width + 8];

            // synthesis along the rows
            if (width == 1) {
                // A one-sample-wide band has nothing to lift along rows. Its samples are only
                // halved, and only when decLevels is odd.
                if ((decLevels & 1) != 0) {
                    int data_off = 0;
                    for (int y = 0; y < height; y++, data_off++) {
                        data[data_off] *= 0.5f;
                    }
                }
            } else {
                // Each row is copied to line[4..], transformed and copied back; col steps by width
                // to the next row.
                for (int y = 0, col = 0; y < height; y++, col += width) {
                    System.arraycopy(data, col, line, 4, width);
                    inverseLift(line, width, useJPEG2000VerticalOrientation);
                    System.arraycopy(line, 4, data, col, width);
                }
            }

            // Holds up to 16 padded columns of height + 8 each, so columns are lifted as
            // contiguous arrays.
            final float[][] buffer = new float[16][height + 8];

            final int new_line_indx = height + 4;
            // synthesis along the columns, up to 16 columns at a time
            if (height == 1) {
                // A one-row band skips column lifting. Its samples are halved when numComponents
                // is odd.
                if ((numComponents & 1) != 0) {
                    for (int x = 0; x < width; x++) {
                        data[x] = (float) (data[x] * 0.5);
                    }
                }
            } else {
                // Columns are loaded 16 at a time when the buffer is empty, lifted one per x in
                // reverse buffer order, and written back once the block is used up. For width 20,
                // x = 0 loads columns 0-15 and x = 15 writes them back; x = 16 shrinks blockCount
                // to 4 for columns 16-19, written at x = 19. blockCount shrinks only on the last
                // block.
                int block_rows_used = 0;
                int blockCount = 16;
                for (int x = 0; x < width; x++) {
                    if (block_rows_used == 0) {
                        blockCount = Math.min(width - x, blockCount);

                        // Samples go to buffer indexes 4 to height + 3, leaving the four pad slots
                        // on each side for inverseLift.
                        for (int y = 4, colpos = x; y < new_line_indx; y++, colpos += width) {
                            for (int bi = 0; bi < blockCount; bi++) {
                                buffer[bi][y] = data[colpos + bi];
                            }
                        }
                        block_rows_used = blockCount;
                    }

                    block_rows_used--;

                    inverseLift(buffer[block_rows_used], height, useJPEG2000VerticalOrientation);

                    // If row buffer is used up, put data back into data array
                    if (block_rows_used == 0) {
                        for (int y = 4, colpos = x - blockCount + 1; y < new_line_indx; y++, colpos += width) {
                            for (int bi = 0; bi < blockCount; bi++) {
                                data[colpos + bi] = buffer[bi][y];
                            }
                        }
                    }
                }
            }

            // The merged level keeps lh's samples array, and the next pass reads that array as its
            // low band.
            org.jpedal.o.d.TileSamples res = new org.jpedal.o.d.TileSamples();
            res.width = width;
            res.height = height;
            res.samples = lh.samples; //reference change
            ll = res;
        }

        return ll;
    }

    // 1D inverse transform of a line with 4 samples of padding on each side
    private static void inverseLift(final float[] in, final int width, final boolean reversibleFilter) {

        // Samples occupy in[4 .. 4 + width). The padding is refilled first, then half = width >> 1
        // sets the loop counts for either filter. The flag composeSubbands passes as
        // useJPEG2000VerticalOrientation arrives here as reversibleFilter.
        extendSymmetric(in, width);

        final int half = width >> 1;

        if (reversibleFilter) {//5-3
            inverse5x3(in, half);
            return;
        }
        inverse9x7(in, half);
    }

    private static void inverse9x7(final float[] in, final int half) {
        // Undoes liftInverse's steps in reverse order. It starts by multiplying odd indexes from
        // 1, half + 4 of them, by 0.8128931; the next loop restores the even ones with 1.2301741.
        int pos = 1;
        int count = half + 4;
        while (count > 0) {
            in[pos] *= 0.8128931F;
            count--;
            pos += 2;
        }

        // Undoes the delta step on even indexes from 2 while restoring their k1 scale. Each pass
        // updates two positions and reuses the product for the odd sample they share, so n drops
        // twice per pass and half + 3 positions are updated.
        int p1 = 2;
        float prev1 = 0.44350687F * in[1];
        for (int n = half + 2; n >= 0; n--) {
            float next = 0.44350687F * in[p1 + 1];
            in[p1] = 1.2301741F * in[p1] - prev1 - next;
            if (--n < 0) {
                break;
            }
            p1 += 2;
            prev1 = 0.44350687F * in[p1 + 1];
            in[p1] = 1.2301741F * in[p1] - prev1 - next;
            p1 += 2;
        }

        // Undoes the gamma step on odd indexes from 3, half + 2 positions, with the same
        // two-per-pass pattern.
        int p2 = 3;
        float prev2 = 0.8829111F * in[2];
        for (int n = half + 1; n >= 0; n--) {
            float next = 0.8829111F * in[p2 + 1];
            in[p2] -= prev2 + next;
            if (--n < 0) {
                break;
            }
            p2 += 2;
            prev2 = 0.8829111F * in[p2 + 1];
            in[p2] -= prev2 + next;
            p2 += 2;
        }

        // Undoes the beta step on even indexes from 4, half + 1 positions.
        int p3 = 4;
        float prev3 = -0.052980117F * in[3];
        for (int n = half; n >= 0; n--) {
            float next = -0.052980117F * in[p3 + 1];
            in[p3] -= prev3 + next;
            if (--n < 0) {
                break;
            }
            p3 += 2;
            prev3 = -0.052980117F * in[p3 + 1];
            in[p3] -= prev3 + next;
            p3 += 2;
        }

        // Undoes the alpha step on odd indexes from 5, half positions. This step is skipped
        // entirely when half is 0, since a one-sample line has no odd sample.
        if (half != 0) {
            int p4 = 5;
            float prev4 = -1.5861343F * in[4];
            for (int n = half - 1; n >= 0; n--) {
                float next = -1.5861343F * in[p4 + 1];
                in[p4] -= prev4 + next;
                if (--n < 0) {
                    return;
                }
                p4 += 2;
                prev4 = -1.5861343F * in[p4 + 1];
                in[p4] -= prev4 + next;
                p4 += 2;
            }
        }
    }

    // mirrors samples into the 4 padding slots at each end
    private static void extendSymmetric(final float[] in, final int width) {
        // Left pads 3, 2, 1 and 0 copy samples 1 to 4 (indexes 5-8). Right pads from width + 4
        // onward copy backwards from width + 2, so edge samples are not repeated. For width 6,
        // samples sit at 4-9 and in[10..13] receive in[8], in[7], in[6] and in[5].
        int src = width + 4 - 2;
        int dst = width + 4;
        in[3] = in[5];
        in[dst++] = in[src--];
        in[2] = in[6];
        in[dst++] = in[src--];
        in[1] = in[7];
        in[dst++] = in[src--];
        in[0] = in[8];
        in[dst] = in[src];
    }

    private static void inverse5x3(final float[] in, final int half) {
        // Even indexes 4, 6, and so on (half + 1 of them) lose floor((left + right + 2) / 4). The
        // int cast truncates and the arithmetic shift then floors, which equals floor for integral
        // values. Width 5 gives half 2, so samples 0, 2 and 4 are low-pass and samples 1 and 3
        // high-pass.
        int pos = 4;
        for (int n = half; n >= 0; n--) {
            in[pos] -= (float) ((int) (in[pos - 1] + in[pos + 1] + 2.0F) >> 2);
            pos += 2;
        }
        // Odd indexes from 5 then gain the floor of the mean of the restored even neighbours. This
        // must follow the loop above, which produces those even values.
        int odd = 5;
        for (int n = half - 1; n >= 0; n--) {
            in[odd] += (float) ((int) (in[odd - 1] + in[odd + 1]) >> 1);
            odd += 2;
        }
    }

    public static BufferedImage wrapImage(final BufferedImage bufferedImage) {
        // A copy is made when the sample model's size differs from the image's, as it can for an
        // image taken with getSubimage. Otherwise the same instance is returned unchanged.
        boolean needsFix = (bufferedImage.getSampleModel().getWidth() != bufferedImage.getWidth() ||
                bufferedImage.getSampleModel().getHeight() != bufferedImage.getHeight());

        if (needsFix) {
            if (bufferedImage.getType() == BufferedImage.TYPE_BYTE_GRAY) {
                final BufferedImage image = new BufferedImage(
                        bufferedImage.getWidth(), bufferedImage.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
                byte[] destData = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
                int count = 0;
                for (int h = 0; h < bufferedImage.getHeight(); h++) {
                    for (int w = 0; w < bufferedImage.getWidth(); w++) {
                        // getRGB yields packed sRGB, and the cast keeps only the low (blue) byte,
                        // which for a grey pixel equals the other two channels.
                        destData[count++] = (byte) bufferedImage.getRGB(w, h);
                    }
                }
                return image;
            }
            final BufferedImage image;
            // Alpha survives only when the source colour model has it; TYPE_INT_RGB drops getRGB's
            // alpha byte.
            if (bufferedImage.getColorModel().hasAlpha()) {
                image = new BufferedImage(
                        bufferedImage.getWidth(), bufferedImage.getHeight(), BufferedImage.TYPE_INT_ARGB);
            } else {
                image = new BufferedImage(
                        bufferedImage.getWidth(), bufferedImage.getHeight(), BufferedImage.TYPE_INT_RGB);
            }
            int[] destData = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
            int count = 0;
            for (int h = 0; h < bufferedImage.getHeight(); h++) {
                for (int w = 0; w < bufferedImage.getWidth(); w++) {
                    destData[count++] = bufferedImage.getRGB(w, h);
                }
            }
            return image;
        }
        return bufferedImage;
    }

    /**
     * get PixelReader to read image correctly
     */
    public static PixelReader getPixelReader(BufferedImage image) {

        // Picks a reader specialised for each standard BufferedImage layout. TYPE_CUSTOM and any
        // unlisted type fall to DefaultPixelReader.
        switch (image.getType()) {

            case BufferedImage.TYPE_INT_RGB:
                return new IntRgbPixelReader(image);

            case BufferedImage.TYPE_INT_ARGB:
                return new IntArgbPixelReader(image);

            case BufferedImage.TYPE_INT_ARGB_PRE:
                return new IntArgbPrePixelReader(image);

            case BufferedImage.TYPE_INT_BGR:
                return new IntBgrPixelReader(image);

            case BufferedImage.TYPE_3BYTE_BGR:
                return new ThreeByteBgrPixelReader(image);

            case BufferedImage.TYPE_4BYTE_ABGR:
                return new FourByteAbgrPixelReader(image);

            case BufferedImage.TYPE_4BYTE_ABGR_PRE:
                return new FourByteAbgrPrePixelReader(image);

            case BufferedImage.TYPE_USHORT_565_RGB:
                return new Ushort565RgbPixelReader(image);

            case BufferedImage.TYPE_USHORT_555_RGB:
                return new Ushort555RgbPixelReader(image);

            case BufferedImage.TYPE_BYTE_GRAY:
                return new ByteGrayPixelReader(image);

            case BufferedImage.TYPE_USHORT_GRAY:
                return new UshortGrayPixelReader(image);

            case BufferedImage.TYPE_BYTE_BINARY:
                return new ByteBinaryPixelReader(image);

            case BufferedImage.TYPE_BYTE_INDEXED:
                return new ByteIndexedPixelReader(image);

            default:
                return new DefaultPixelReader(image);

        }
    }

    // build the function object for the given dictionary, recursing into sub-functions
    public static ColorMapping createFunction(final PdfObject functionObj, final org.jpedal.codec.FontSource currentPdfFile) {

        // Every entry is read up front, whether or not the function type uses it.
        final byte[] rawData = functionObj.getDecodedStream();
        final float[] domain = functionObj.getFloatArray(1026641277);
        final float[] range = functionObj.getFloatArray(826160983);
        final int functionType = functionObj.getInt(2127019430);
        final int bitsPerSample = functionObj.getInt(-1413045608);
        final float[] decode = functionObj.getFloatArray(859785322);
        final float[] c0 = functionObj.getFloatArray(4864);
        final float[] c1 = functionObj.getFloatArray(4865);
        final int[] size = functionObj.getIntArray(590957109);
        final float[] encode = functionObj.getFloatArray(859785587);
        final float[] bounds = functionObj.getFloatArray(1161709186);

        float n = 0;
        // A value of -1 from getFloatNumber is taken as absent and leaves the exponent at 0, so an
        // explicit -1 also ends up as 0.
        final float nValue = functionObj.getFloatNumber(30);
        if (nValue != -1) {
            n = nValue;
        }

        final PdfArray subFunctions = functionObj.getArray(2122150301);
        int count = 0;
        if (subFunctions != null) {
            count = subFunctions.size();
        }

        ColorMapping[] functions = null;

        // Sub-functions are built recursively before the type switch, so nested dictionaries are
        // constructed even when the outer type is not 3. Children are created from successive
        // entries of the array, in order.
        if (subFunctions != null) {
            final PdfObject[] functionObjs = new PdfObject[count];
            for (int idx = 0; idx < count; idx++) {
                functionObjs[idx] = DecoderBase.createChild(functionObj, 2122150301, subFunctions.nextBytes(true));
            }

            functions = new ColorMapping[functionObjs.length];
            for (int idx = 0, length = functionObjs.length; idx < length; idx++) {
                functions[idx] = createFunction(functionObjs[idx], currentPdfFile);
            }
        }

        final ColorMapping function;
        // Types 0, 2, 3 and 4 follow the PDF function types: sampled, exponential, stitching and
        // PostScript calculator. Any other type returns null, which callers must handle.
        switch (functionType) {
            case 0:
                function = new org.jpedal.g.SampledFunction(rawData, bitsPerSample, domain, range, encode, decode, size);
                break;

            case 2:
                function = new ExponentialFunction(n, c0, c1, domain, range);
                break;

            case 3:
                function = new StitchingFunction(functions, encode, bounds, domain, range);
                break;

            case 4:
                function = new org.jpedal.g.PostScriptFunction(rawData, domain, range);
                break;

            default:
                function = null;
                break;
        }
        return function;
    }

    // converter for the colour space a soft mask's /CS refers to
    public static org.jpedal.conversion.ColorConverter createConverter(final PdfName csName, final org.jpedal.codec.FontSource currentPdfFile) {
        // The name's bytes are wrapped as a one-element PdfArray, the form getColorSpaceInstance
        // takes here.
        return new org.jpedal.conversion.ColorConverter(org.jpedal.color.ColorSpaces.getColorSpaceInstance(currentPdfFile,
                new PdfArray(new byte[][]{csName.getRefBytes()})));
    }

    public static PdfObject readObject(final PdfObject newObj, final ObjectList objDecoder, final byte[] raw, final int ptr) {

        // Stores raw and ptr as the object's unresolved data, then a fresh DecoderBase reads it.
        // The same instance is returned, now filled in.
        newObj.setUnresolvedData(raw, ptr);

        final DecoderBase reader = new DecoderBase(objDecoder);
        reader.readObject(newObj);

        return newObj;
    }

    // undo TIFF (2) or PNG (10-14) predictors row by row
    public static void applyPredictor(final int predictor, final InputStream filteredImageDataStream,
                                      final OutputStream unfilteredImageDataStream, final int colors, final int bitsPerComponent, final int columns) throws Exception {

        // bpp is bytes per pixel rounded up: 3 colours at 8 bits give 3, and 1 colour at 1 bit
        // gives 1. A row of 10 one-bit pixels needs (10 + 7) >> 3 = 2 bytes.
        final int bpp = (colors * bitsPerComponent + 7) >> 3;
        final int rowBufferLength = (columns * colors * bitsPerComponent + 7) >> 3;//bytes per row (less filter bytes)
        byte[] filteredRowBuffer = new byte[rowBufferLength];
        byte[] prevRowBuffer = null;

        int filterType;
        // The loop stops when available() reports nothing, when a PNG filter byte cannot be read,
        // or when a row comes up short. Single-colour data still processes a short final row,
        // whose unread tail holds bytes from the row before.
        while (filteredImageDataStream.available() > 0
                && (filterType = readFilterType(filteredImageDataStream, predictor)) != -1
                && (readRow(filteredImageDataStream, rowBufferLength, filteredRowBuffer) != -1 || colors <= 1)) {

            // Values below 10 come straight from the predictor; 10-14 are PNG filter bytes plus
            // 10. Predictor 1 and PNG type 10 (None) fall to default and pass through unchanged.
            switch (filterType) {
                case 2:
                    unfilterTiff(bitsPerComponent, colors, bpp, filteredRowBuffer);
                    break;

                case 11:
                    unfilterSub(bpp, filteredRowBuffer);
                    break;

                case 12:
                    unfilterUp(filteredRowBuffer, prevRowBuffer);
                    break;

                case 13:
                    unfilterAverage(bpp, filteredRowBuffer, prevRowBuffer);
                    break;

                case 14:
                    unfilterPaeth(bpp, filteredRowBuffer, prevRowBuffer);
                    break;

                default:
                    break;
            }

            // write a row of unfiltered data
            unfilteredImageDataStream.write(filteredRowBuffer, 0, rowBufferLength);

            // For the first row the previous row is null, which the Up, Average and Paeth steps
            // read as zeros. After that it holds the last unfiltered row.
            if (prevRowBuffer == null) {
                prevRowBuffer = new byte[rowBufferLength];
            }
            System.arraycopy(filteredRowBuffer, 0, prevRowBuffer, 0, rowBufferLength);
        }
    }

    /**
     * Same loop, but the row above lives in the caller's output array, which must be at least one
     * row long. Its contents on entry serve as the row above the first row, and on return it holds
     * the last row written.
     */
    public static void applyPredictor(final int predictor, final InputStream filteredImageDataStream,
                                      final OutputStream unfilteredImageDataStream, final int colors, final int bitsPerComponent, final int columns, final byte[] output)
            throws Exception {

        final int bpp = (colors * bitsPerComponent + 7) >> 3;
        final int rowBufferLength = (columns * colors * bitsPerComponent + 7) >> 3;//bytes per row (less filter bytes)
        byte[] filteredRowBuffer = new byte[rowBufferLength];

        int filterType;

        while (filteredImageDataStream.available() > 0
                && (filterType = readFilterType(filteredImageDataStream, predictor)) != -1
                && (readRow(filteredImageDataStream, rowBufferLength, filteredRowBuffer) != -1 || colors <= 1)) {

            switch (filterType) {
                case 2:
                    unfilterTiff(bitsPerComponent, colors, bpp, filteredRowBuffer);
                    break;

                case 11:
                    unfilterSub(bpp, filteredRowBuffer);
                    break;

                case 12:
                    unfilterUp(filteredRowBuffer, output);
                    break;

                case 13:
                    unfilterAverage(bpp, filteredRowBuffer, output);
                    break;

                case 14:
                    unfilterPaeth(bpp, filteredRowBuffer, output);
                    break;

                default:
                    break;
            }

            unfilteredImageDataStream.write(filteredRowBuffer, 0, rowBufferLength);

            System.arraycopy(filteredRowBuffer, 0, output, 0, rowBufferLength);
        }
    }

    // PNG predictors carry a filter byte per row, offset by 10 here
    private static int readFilterType(final InputStream filteredArray, final int predictor) throws IOException {

        // Predictors below 10 apply the same filter to every row and read nothing here. PNG
        // predictors read the row's filter byte, so a byte of 4 becomes 14 (Paeth). End of stream
        // stays -1.
        if (predictor < 10) {
            return predictor;
        }

        int ii = filteredArray.read();
        if (ii != -1) {
            ii += 10;
        }

        return ii;
    }

    //read a row
    private static int readRow(final InputStream filteredImageDataStream, final int rowBufferLength,
                               final byte[] filteredRowBuffer) throws IOException {

        // Uses a single read call. Anything shorter than a full row, including end of stream,
        // returns -1, leaving whatever was read at the start of the buffer.
        int ii = filteredImageDataStream.read(filteredRowBuffer, 0, rowBufferLength);

        if (ii < rowBufferLength) {
            // premature end of stream
            return -1;
        }
        return ii;
    }

    // TIFF predictor; 1 bit single channel data is handled bitwise
    private static void unfilterTiff(final int bitsPerComponent, final int colors, final int bpp,
                                     final byte[] filteredRowBuffer) {
        // For one-bit grey, each pixel is XORed with the one before it. The three shifts make
        // every bit the XOR of itself and all bits to its left in the byte, and `last` carries the
        // byte's final pixel into bit 7 of the next byte. For example, 0x80 with last 0 becomes
        // 0xFF and sets last to 0x80, so a following 0x00 also becomes 0xFF.
        if (bitsPerComponent == 1 && colors == 1) {
            int last = 0;
            for (int i = 0; i < filteredRowBuffer.length; i++) {
                int value = (filteredRowBuffer[i] & 0xFF) ^ last;
                value = value ^ (value >> 1);
                value = value ^ (value >> 2);
                value = value ^ (value >> 4);
                last = (value & 1) << 7;
                filteredRowBuffer[i] = (byte) value;
            }
            return;
        }

        // Every other depth reuses the byte-wise Sub step with bpp as the distance.
        unfilterSub(bpp, filteredRowBuffer);
    }

    //unfilter the row by 'Sub' method
    private static void unfilterSub(final int bpp, final byte[] filteredRowBuffer) {
        // Runs left to right in place, so the byte bpp back is already restored when it is added;
        // the first bpp bytes have no left neighbour. With bpp 3, [10, 20, 30, 5, 5, 5] becomes
        // [10, 20, 30, 15, 25, 35]. Sums wrap modulo 256 through the byte cast.
        for (int q = 0; q < filteredRowBuffer.length; q++) {
            filteredRowBuffer[q] = (byte) ((filteredRowBuffer[q] & 255)
                    + ((q < bpp) ? 0 : (filteredRowBuffer[q - bpp] & 255)));
        }
    }

    //unfilter the row by 'Up' method
    private static void unfilterUp(byte[] filteredRowBuffer, byte[] prevRowBuffer) {

        // Adds the byte directly above. With no previous row the bytes are left as they are.
        for (int q = 0; q < filteredRowBuffer.length; q++) {
            filteredRowBuffer[q] = (byte) ((filteredRowBuffer[q] & 255)
                    + ((prevRowBuffer == null) ? 0 : (prevRowBuffer[q] & 255)));
        }
    }

    //unfilter the row data based on the 'Average' method
    private static void unfilterAverage(final int bpp, final byte[] filteredRowBuffer, final byte[] prevRowBuffer) {

        // Adds floor((left + above) / 2), with a missing neighbour counting as 0; left 100 and
        // above 51 add 75. It runs left to right so the left byte is already restored.
        for (int q = 0; q < filteredRowBuffer.length; q++) {
            filteredRowBuffer[q] = (byte) ((filteredRowBuffer[q] & 255)
                    + (((((q < bpp) ? 0 : (filteredRowBuffer[q - bpp] & 255)) + ((prevRowBuffer == null) ? 0 : (prevRowBuffer[q] & 255))) >> 1)));
        }
    }

    //predictor value for the 'Paeth' method
    private static int paethPredictor(final int a, final int b, final int c) {

        // Returns whichever of left (a), above (b) and upper-left (c) is nearest to a + b - c,
        // preferring a and then b on ties. For a 10, b 20 and c 15, p is 15 with distances 5, 5
        // and 0, so c is returned.
        final int p = a + b - c;
        final int pa = Math.abs(p - a);
        final int pb = Math.abs(p - b);
        final int pc = Math.abs(p - c);

        if (pa <= pb && pa <= pc) {
            return a;
        } else if (pb <= pc) {
            return b;
        } else {
            return c;
        }
    }

    //unfilter the row data based on the 'Paeth' method
    private static void unfilterPaeth(final int bpp, final byte[] currentRow, final byte[] previousRow) {

        final int length = currentRow.length;
        int q = 0;
        int p;

        while (q < length) {
            // Left and upper-left count as 0 for the first bpp bytes. Above and upper-left count
            // as 0 when there is no previous row.
            p = (q < bpp) ? 0 : (currentRow[q - bpp] & 255);
            // where a = current row[x-bpp]
            // where b = above row[x]
            // where c = above row[x-bpp]
            currentRow[q] = (byte) ((currentRow[q] & 255) + paethPredictor(p, (previousRow == null) ? 0 : (previousRow[q] & 255), (previousRow == null || q < bpp) ? 0 : (previousRow[q - bpp] & 255)));

            q++;
        }
    }

    // decode data with the filter decoder matching the filter key
    public static int applyFilter(final PdfObject obj, final int ref, final byte[] data, final int filterType, final ObjectList objectReader) {
        // Selects an array reader class by key and returns what its readArray returns. Unlisted
        // keys use ByteArrayObject, the same class three explicit keys get.
        final int result;
        switch (filterType) {
            case 19:
            case 6419:
                result = new FloatArrayObject(objectReader, ref, data).readArray(obj, filterType);
                break;
            case 20:
            case 27:
            case 2627089:
            case 2037870513:
                result = new ArrayObject(objectReader, ref, 18, data).readArray(obj, filterType);
                break;
            case 9250:
            case 2368002:
            case 521344835:
                result = new ByteArrayObject(objectReader, ref, data).readArray(obj, filterType);
                break;
            case 489767739:
                result = new IntArrayObject(objectReader, ref, data).readArray(obj, filterType);
                break;
            case 1888135062:
                result = new ObjectRefParser(objectReader, ref, data).readArray(obj, filterType);
                break;
            default:
                result = new ByteArrayObject(objectReader, ref, data).readArray(obj, filterType);
                break;
        }
        return result;
    }

    // parse the space separated numbers after an optional '['
    public static float[] parseFloatArray(final String value) {
        // Parsing starts after the first '[', or at the first byte when there is none. Tokens are
        // separated by single spaces only and end at ']' or the end of the string; the first empty
        // token stops parsing. '[1 2.5 3]' gives {1, 2.5, 3}, and '1 2' gives {1, 2}.
        final byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        int count = 0;
        final int length = bytes.length;
        int pos = 0;
        // One slot per byte is an upper bound on the token count; the result is trimmed to count
        // at the end.
        final float[] values = new float[length];
        while (pos < length && bytes[pos] != '[') {
            pos++;
        }
        if (pos == bytes.length) {
            pos = 0;
        } else {
            pos++;
        }
        while (pos < length) {
            while (pos < length && bytes[pos] == ' ') {
                pos++;
            }
            final int start = pos;
            while (pos < length && bytes[pos] != ' ' && bytes[pos] != ']') {
                pos++;
            }
            if (pos - start <= 0) {
                break;
            }
            values[count++] = NumberParser.parseFloat(start, pos, bytes);
        }
        final float[] result = new float[count];
        System.arraycopy(values, 0, result, 0, count);
        return result;
    }

    public static int getInt(final short[] values) {
        // Each entry is expected in 0-255, so {1, 2, 3, 4} gives 0x01020304. A larger entry
        // overlaps the next byte because the parts are ORed.
        return values[0] << 24 | values[1] << 16 | values[2] << 8 | values[3];
    }

    public static int getShort(final short[] values) {
        // {1, 2} gives 0x0102 = 258.
        return values[0] << 8 | values[1];
    }

    public static String arrayToString(final float[] values) {
        // A null array gives null; {1, 2} gives "1.0, 2.0".
        if (values != null) {
            final StringBuilder builder = new StringBuilder();
            for (int idx = 0; idx < values.length; idx++) {
                if (idx > 0) {
                    builder.append(", ");
                }
                builder.append(values[idx]);
            }
            return builder.toString();
        }
        return null;
    }

    public static boolean hasMatchingType(final FormObject obj) {
        // A form type of -1 counts as unset, and the answer then comes from the constant stored
        // under key 5668. Otherwise only types 7, 8 and 9 match.
        final int type = obj.getFormType();
        if (type == -1) {
            return obj.getConstant(5668) == 1197118;
        }
        return type == 8 || type == 9 || type == 7;
    }

    // create the object class matching the key, type and parent key
    public static PdfObject createObject(final int key, final String ref, final int type, final int parentKey) {
        // Maps a dictionary key to the PdfObject subclass that will hold its value. A few keys
        // also look at the type or parent key, and unlisted keys get a class chosen by type. The
        // int-reference overload below covers nearly the same keys but not identically: there,
        // keys 22, 30 and 34 ignore type and parentKey, and the default ignores type. A change to
        // one mapping may need a matching change in the other.
        switch (key) {
            case -2139781200:
            case -1531867442:
            case -1363350326:
            case 877363583:
            case 1010783618:
            case 1110531444:
                return new org.jpedal.n.d.b(ref);
            case -2089186617:
            case -1567847737:
            case 7955:
            case 521344835:
            case 641283399:
            case 708788029:
            case 826881374:
            case 1127298906:
                return new org.jpedal.n.d.x(ref);
            case -2006286978:
            case 826094945:
            case 893600855:
            case 962689925:
            case 1195921064:
                return new PdfDictObject(ref);
            case -2000237823:
            case 913275002:
            case 1448698499:
                return new PropertyObject(ref);
            case -1938465939:
                return new GraphicsStateObject(ref);
            case -1547306032:
            case -1044665361:
            case 373243460:
            case 746093177:
            case 946823533:
            case 1145650264:
            case 1232564598:
            case 1919185554:
            case 1972801240:
            case 2021292334:
            case 2021292335:
            case 2054190454:
                return new RefObject(ref);
            case -1432117598:
            case -1263082253:
            case 5398:
            case 5667:
            case 1127568774:
                return new PdfStreamObject(ref);
            case -272760568:
                return new al(ref);
            case 17:
                // Key 17 depends on the object's type: two type values pick FormObject and
                // PropertyObject, and every other type gets the y class.
                switch (type) {
                    case 373244477:
                        return new FormObject(ref);
                    case 487790868:
                        return new PropertyObject(ref);
                    default:
                        return new org.jpedal.n.d.y(ref);
                }
            case 19:
            case 21:
            case 25:
            case 31:
            case 37:
            case 38:
            case 40:
            case 4369:
            case 4384:
            case 4633:
            case 4643:
            case 4668:
            case 5139:
            case 5152:
            case 5155:
            case 5695:
            case 6422:
            case 8211:
            case 8217:
            case 8223:
            case 8230:
            case 10003:
            case 10016:
            case 10019:
            case 1647140:
            case 661816444:
            case 1044266837:
            case 2037870513:
                return new FormObject(ref);
            case 20:
                // Key 20 builds a FormObject carrying parentKey only for one type value; otherwise
                // it gets the x class.
                if (type == 373244477) {
                    return new FormObject(ref, parentKey);
                }
                return new org.jpedal.n.d.x(ref);
            case 22:
                if (type == 1485011327) {
                    return new org.jpedal.n.d.y(ref);
                }
                return new FormObject(ref);
            case 23:
            case 2039833:
            case 944061782:
            case 979194486:
                return new PdfNamedObject(ref);
            case 27:
                if (type == 487790868) {
                    return new PropertyObject(ref);
                }
                return new FormObject(ref);
            case 30:
            case 34:
                return new FormObject(ref, parentKey);
            case 36:
            case 472990532:
            case 960643930:
            case 1485011327:
                return new org.jpedal.n.d.y(ref);
            case 4886:
                return new org.jpedal.n.d.f(ref);
            case 5154:
                return new ah(ref);
            case 6691:
                if (type == 373244477) {
                    return new FormObject(ref);
                }
                return new PdfDictObject(ref);
            case 7451:
                return new org.jpedal.n.d.r(ref);
            case 8247:
                return new PageObject(ref);
            case 9250:
            case 2368002:
            case 489767739:
            case 489767774:
                return new org.jpedal.n.d.s(ref);
            case 2570558:
                return new org.jpedal.n.d.i(ref);
            case 423507519:
                return new org.jpedal.n.d.o(ref);
            case 506808388:
                if (type == 373244477) {
                    return new FormObject(ref);
                }
                return new org.jpedal.n.d.y(ref);
            case 574570308:
                return new org.jpedal.n.d.a_2(ref);
            case 591348292:
                // The parent key is tested before the type, so a match on parentKey wins even when
                // the type would pick FormObject.
                if (parentKey == -2139781200) {
                    return new org.jpedal.n.d.b(ref);
                }
                if (type == 373244477) {
                    return new FormObject(ref);
                }
                return new PdfObject(ref);
            case 825701731:
                return new PageObject(ref);
            case 878474856:
                return new ObjectReference(ref);
            case 894663815:
                return new org.jpedal.n.d.d(ref);
            case 1061176672: {
                // A FormObject with flag 524301630 cleared before it is returned.
                final FormObject obj = new FormObject(ref);
                obj.setBoolean(524301630, false);
                return obj;
            }
            case 1061502534:
                return new aj(ref);
            case 1111442775:
                return new org.jpedal.n.d.n(ref);
            case 1146450818:
                return new PatternObject(ref);
            case 1314558361:
            case 1888135062:
                return new org.jpedal.n.d.e(ref);
            case 1365674082:
                return new org.jpedal.n.d.t(ref);
            case 1383295380:
                return new PdfObject(ref);
            case 1518239089:
                return new PdfName(ref);
            case 1653242007:
                return new org.jpedal.n.d.v(ref);
            case 1719112618:
                return new org.jpedal.n.d.w(ref);
            case 2004251818:
                if (parentKey == 1653242007) {
                    return new PdfDictObject(ref);
                }
                return new ah(ref);
            case 2087749783:
                return new org.jpedal.n.d.c(ref);
            default:
                switch (type) {
                    case 373244477:
                        return new FormObject(ref);
                    case 1518239089:
                        return new PdfName(ref);
                    default:
                        return new PdfObject(ref);
                }
        }
    }

    /**
     * Same mapping, keyed on an object number and generation. Where the String overload tests
     * parentKey (keys 591348292 and 2004251818), this one tests `type` against the same values.
     */
    public static PdfObject createObject(final int key, final int ref, final int generation, final int type) {
        switch (key) {
            case -2139781200:
            case -1531867442:
            case -1363350326:
            case 877363583:
            case 1010783618:
            case 1110531444:
                return new org.jpedal.n.d.b(ref, generation);
            case -2089186617:
            case -1567847737:
            case 7955:
            case 521344835:
            case 641283399:
            case 708788029:
            case 826881374:
            case 1127298906:
                return new org.jpedal.n.d.x(ref, generation);
            case -2006286978:
            case 826094945:
            case 893600855:
            case 962689925:
            case 1195921064:
                return new PdfDictObject(ref, generation);
            case -2000237823:
            case 913275002:
            case 1448698499:
                return new PropertyObject(ref, generation);
            case -1938465939:
                return new GraphicsStateObject(ref, generation);
            case -1547306032:
            case -1044665361:
            case 373243460:
            case 746093177:
            case 946823533:
            case 1145650264:
            case 1232564598:
            case 1919185554:
            case 1972801240:
            case 2021292334:
            case 2021292335:
            case 2054190454:
                return new RefObject(ref, generation);
            case -1432117598:
            case -1263082253:
            case 5398:
            case 5667:
            case 1127568774:
                return new PdfStreamObject(ref, generation);
            case -272760568:
                return new al(ref, generation);
            case 17:
                if (type == 487790868) {
                    return new PropertyObject(ref, generation);
                }
                return new FormObject(ref, generation);
            case 19:
            case 21:
            case 22:
            case 25:
            case 30:
            case 31:
            case 34:
            case 37:
            case 38:
            case 40:
            case 4369:
            case 4384:
            case 4633:
            case 4643:
            case 4668:
            case 5139:
            case 5152:
            case 5155:
            case 5695:
            case 6422:
            case 8211:
            case 8217:
            case 8223:
            case 8230:
            case 10003:
            case 10016:
            case 10019:
            case 1647140:
            case 1044266837:
            case 2037870513:
                return new FormObject(ref, generation);
            case 20:
                if (type == 373244477) {
                    return new FormObject(ref, generation);
                }
                return new org.jpedal.n.d.x(ref, generation);
            case 23:
            case 2039833:
            case 944061782:
            case 979194486:
                return new PdfNamedObject(ref, generation);
            case 27:
                if (type == 487790868) {
                    return new PropertyObject(ref, generation);
                }
                return new FormObject(ref, generation);
            case 4886:
                return new org.jpedal.n.d.f(ref, generation);
            case 5154:
                return new ah(ref, generation);
            case 6691:
                if (type == 373244477) {
                    return new FormObject(ref, generation);
                }
                return new PdfDictObject(ref, generation);
            case 7451:
                return new org.jpedal.n.d.r(ref, generation);
            case 8247:
                return new PageObject(ref, generation);
            case 9250:
            case 2368002:
            case 489767739:
            case 489767774:
                return new org.jpedal.n.d.s(ref, generation);
            case 2570558:
                return new org.jpedal.n.d.i(ref, generation);
            case 423507519:
                return new org.jpedal.n.d.o(ref, generation);
            case 472990532:
            case 960643930:
            case 1485011327:
                return new org.jpedal.n.d.y(ref, generation);
            case 506808388:
                if (type == 373244477) {
                    return new FormObject(ref, generation);
                }
                return new org.jpedal.n.d.y(ref, generation);
            case 574570308:
                return new org.jpedal.n.d.a_2(ref, generation);
            case 591348292:
                if (type == -2139781200) {
                    return new org.jpedal.n.d.b(ref, generation);
                }
                return new PdfObject(ref, generation);
            case 825701731:
                return new PageObject(ref, generation);
            case 878474856:
                return new ObjectReference(ref, generation);
            case 894663815:
                return new org.jpedal.n.d.d(ref, generation);
            case 1061176672: {
                final FormObject obj = new FormObject(ref, generation);
                obj.setBoolean(524301630, false);
                return obj;
            }
            case 1061502534:
                return new aj(ref, generation);
            case 1111442775:
                return new org.jpedal.n.d.n(ref, generation);
            case 1146450818:
                return new PatternObject(ref, generation);
            case 1314558361:
            case 1888135062:
                return new org.jpedal.n.d.e(ref, generation);
            case 1365674082:
                return new org.jpedal.n.d.t(ref, generation);
            case 1518239089:
                return new PdfName(ref, generation);
            case 1653242007:
                return new org.jpedal.n.d.v(ref, generation);
            case 1719112618:
                return new org.jpedal.n.d.w(ref, generation);
            case 2004251818:
                if (type == 1653242007) {
                    return new PdfDictObject(ref, generation);
                }
                return new ah(ref, generation);
            case 2087749783:
                return new org.jpedal.n.d.c(ref, generation);
            default:
                return new PdfObject(ref, generation);
        }
    }

    // sets the values on the fill or stroke colour
    public static void setColor(final boolean isFill, final TextMatrix gs, final org.jpedal.parser.ContentParser parser, final org.jpedal.parser.StreamViewer decoder) {
        // A new DeviceGrayColorSpace replaces the current space only when that space's id differs
        // from 1568372915; otherwise the existing instance is updated with the operands. The
        // resulting space's id is then recorded through the decoder.
        final float[] values = parser.getFloatArray();
        if (!isFill) {
            if (gs.strokeColor.getId() != 1568372915) {
                gs.strokeColor = new DeviceGrayColorSpace();
            }
            gs.strokeColor.setColor(values);
            decoder.storeValue(1, gs.strokeColor.getId(), "x");
            return;
        }
        if (gs.fillColor.getId() != 1568372915) {
            gs.fillColor = new DeviceGrayColorSpace();
        }
        gs.fillColor.setColor(values);
        decoder.storeValue(1, gs.fillColor.getId(), "x");
    }

    // sets a new colour space built from the values in reverse order
    public static void setReversedColor(final boolean isFill, final TextMatrix gs, final float[] values, final org.jpedal.parser.StreamViewer decoder) {
        // Operand order is reversed before use, so {0.1, 0.2, 0.3} is applied as {0.3, 0.2, 0.1}.
        // A new DefaultColorSpace is created on every call, and the same fixed id is recorded
        // whether the stroke or the fill is set.
        final int length = values.length;
        final float[] reversed = new float[length];
        for (int idx = 0; idx < length; idx++) {
            reversed[length - idx - 1] = values[idx];
        }
        final DefaultColorSpace colorSpace = new DefaultColorSpace();
        colorSpace.setColor(reversed);
        decoder.storeValue(1, 1785221209, "x");
        if (!isFill) {
            gs.strokeColor = colorSpace;
            return;
        }
        gs.fillColor = colorSpace;
    }

    // multiply the current matrix by the six operand values
    public static void concatenateMatrix(final TextMatrix gs, final org.jpedal.parser.ContentParser parser) {
        // Operands are read from index 5 down to 0. Indexes 5 and 4 fill row 0, indexes 3 and 2
        // row 1, and indexes 1 and 0 the translation row 2.
        final float[][] matrix = new float[3][3];
        matrix[0][0] = parser.getFloat(5);
        matrix[0][1] = parser.getFloat(4);
        matrix[0][2] = 0.0F;
        matrix[1][0] = parser.getFloat(3);
        matrix[1][1] = parser.getFloat(2);
        matrix[1][2] = 0.0F;
        matrix[2][0] = parser.getFloat(1);
        matrix[2][1] = parser.getFloat(0);
        matrix[2][2] = 1.0F;
        // lastCtm receives the three row references of ctm as it stands before this concatenation.
        for (int idx = 0; idx < 3; idx++) {
            System.arraycopy(gs.ctm, 0, gs.lastCtm, 0, 3);
        }
        // The new matrix is multiplied on the left of the current one, so it acts in the current
        // user space.
        gs.ctm = org.jpedal.utils.MatrixUtils.multiply(matrix, gs.ctm);
        // remove rounding noise
        if (gs.ctm[0][0] > 0.0F && gs.ctm[1][1] > 0.0F && Math.abs(gs.ctm[0][1]) < 0.001 && gs.ctm[1][0] == 0.0F) {
            gs.ctm[0][1] = 0.0F;
        }
        // Off-diagonal terms both above 100 with diagonal terms below 0.001 are treated as a
        // quarter turn, and the diagonal is zeroed.
        if (gs.ctm[1][0] > 100.0F && gs.ctm[0][1] > 100.0F && gs.ctm[0][0] < 0.001 && Math.abs(gs.ctm[1][1]) < 0.001) {
            gs.ctm[0][0] = 0.0F;
            gs.ctm[1][1] = 0.0F;
        }
    }

    /**
     * Push saves gs on the stack and returns it. Pop returns the state the stack gives back, so
     * callers must use the return value rather than their old reference.
     */
    public static TextMatrix pushOrPopState(TextMatrix gs, final boolean push, final org.jpedal.o.b.GraphicsStateStack stateStack, final RenderTarget renderer) {
        if (push) {
            stateStack.push(gs, renderer);
        } else {
            gs = stateStack.pop(renderer);
        }
        return gs;
    }

    // extract raw data to return image
    public static BufferedImage createGrayImage(int imageWidth, int imageHeight, byte[] data)
            throws RuntimeException {

        // data must hold at least imageWidth * imageHeight bytes, row after row, one byte per
        // pixel. setData copies them into the image's own raster.
        org.jpedal.utils.ErrorLog.log("comp=1 ");

        DataBufferByte buffer = new DataBufferByte(data, data.length);

        final int[] banks = {0};

        final BufferedImage img = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_BYTE_GRAY);
        img.setData(Raster.createInterleavedRaster(buffer, imageWidth, imageHeight, imageWidth, 1, banks, null));
        return img;

    }

    // combine image and soft mask into RGBA bytes
    public static byte[] mergeSMask(
            final org.jpedal.imaging.data.ImageBuffer thisImage,
            final org.jpedal.imaging.data.ImageBuffer sMaskImage,
            final byte[] bytes,
            final PdfObject d,
            final PdfObject sMask,
            final PdfColorSpace objectStoreRef

    ) {
        // Produces RGBA bytes, four per pixel, at the larger of the image and mask sizes, and
        // writes the final width, height and a value of 8 into d. The image is first turned into
        // colour bytes in alphamap (three per pixel, or one for grey) and the mask into one byte
        // per pixel in finalSMask.
        final byte[] image = thisImage.getData();
        int imageWidth = thisImage.getWidth(), imageHeight = thisImage.getHeight();
        final int depth = thisImage.getDepth();
        // Only the first matte entry is used, repeated for all three channels.
        float[] bgColor = sMask.getFloatArray(826557522);
        if (bgColor != null) {
            bgColor = new float[]{bgColor[0], bgColor[0], bgColor[0]};
        }
        final int maskW = sMaskImage.getWidth(), maskH = sMaskImage.getHeight(),
            maskDepth = sMaskImage.getDepth();
        byte[] alphamap, finalSMask;
        final byte[] indexData = objectStoreRef.getLookupTable();
        // Indexed data is expanded through its lookup table. Other data is unpacked to 8 bits per
        // sample and converted by the colour space.
        if (indexData != null) {
            alphamap = org.jpedal.codec.ImageHelper.decodeImageData(objectStoreRef.convertIndexToRGB(indexData), imageWidth, imageHeight, depth, image, false, false);
        } else {
            alphamap = objectStoreRef.dataToRGBByteArray(org.jpedal.codec.ImageHelper.unpackBits(1, depth, imageWidth, imageHeight, image), imageWidth, imageHeight);
        }
        // The mask is unpacked with its own width, height and depth, independent of the image.
        finalSMask = org.jpedal.codec.ImageHelper.unpackBits(1, maskDepth, maskW, maskH, bytes);
        final float[] decode = sMask.getFloatArray(859785322);
        // Decode [1 0] inverts the mask. A span other than 1 scales it, so Decode [0 0.5] halves
        // every value and 200 becomes 100.
        if (decode != null) {
            final float r = Math.abs(decode[1] - decode[0]);
            if (decode[0] > decode[1]) {
                for (int i = 0; i < finalSMask.length; i++) {
                    finalSMask[i] = (byte) (255 - (0xff & finalSMask[i]));
                }
            }
            if (r != 1) {
                for (int i = 0; i < finalSMask.length; i++) {
                    final int rawValue = finalSMask[i] & 0xff;
                    finalSMask[i] = (byte) (int) (rawValue * r);
                }
            }
        }
        // Sizes are compared by pixel count, and the smaller side is scaled up to the larger. A
        // 100 x 100 image with a 200 x 200 mask has its colours scaled to 200 x 200 and takes the
        // mask's dimensions.
        int alphaSize = imageWidth * imageHeight;
        final int smaskSize = maskW * maskH;
        if (alphaSize > smaskSize) {
            finalSMask = scaleImageData(finalSMask, maskW, maskH, imageWidth, imageHeight);
        } else if (smaskSize > alphaSize) {
            alphamap = scaleImageData(alphamap, imageWidth, imageHeight, maskW, maskH);
            alphaSize = smaskSize;
            imageWidth = maskW;
            imageHeight = maskH;
        }

        final ByteBuffer baos;
        // One colour byte per pixel means grey: each byte is repeated into R, G and B, with the
        // mask value as alpha.
        if (alphaSize == alphamap.length) {
            baos = ByteBuffer.allocate(imageWidth * imageHeight << 2);
            int p = 0;
            for (int xxx = 0; xxx < alphaSize; xxx++) {
                final byte alpha = alphamap[xxx];
                baos.put(alpha);
                baos.put(alpha);
                baos.put(alpha);
                baos.put(finalSMask[p++]);
            }
        } else {
            // The buffer is sized for whichever of pixels and mask entries is larger. Only the
            // bytes put are meaningful; the rest of the returned array stays zero.
            baos = ByteBuffer.allocate(Math.max(imageWidth * imageHeight << 2, finalSMask.length << 2));
            int p = 0;
            if (bgColor != null) {
                // With a matte colour each channel is un-premultiplied as c' = (c - matte) * 255 /
                // m + matte, clamped to 0-255. Red 100 with matte 0 and mask 128 becomes 199.
                // Pixels with mask 0 keep their colour.
                for (int i = 0; i < finalSMask.length && p + 2 < alphamap.length; i++) {
                    final int m = 0xff & finalSMask[i];
                    int red = 0xff & alphamap[p++];
                    int green = 0xff & alphamap[p++];
                    int blue = 0xff & alphamap[p++];
                    if (m != 0) {
                        final double mFactor = 255.0 / m;
                        final int newRed = (int) ((red - bgColor[0]) * mFactor + bgColor[0]);
                        final int newGreen = (int) ((green - bgColor[1]) * mFactor + bgColor[1]);
                        final int newBlue = (int) ((blue - bgColor[2]) * mFactor + bgColor[2]);

                        //range check as cause problems with negative or over
                        red = newRed < 0 ? 0 : Math.min(newRed, 255);
                        green = newGreen < 0 ? 0 : Math.min(newGreen, 255);
                        blue = newBlue < 0 ? 0 : Math.min(newBlue, 255);
                    }
                    baos.put(new byte[]{(byte) red, (byte) green, (byte) blue, (byte) m});
                }
            } else {
                // Without a matte, short colour data is padded with zeros to three bytes per pixel
                // so every mask entry gets an RGB triple.
                final int rgbSize = alphaSize * 3;
                if (alphamap.length < rgbSize) {
                    final byte[] expanded = new byte[rgbSize];
                    System.arraycopy(alphamap, 0, expanded, 0, alphamap.length);
                    alphamap = expanded;
                }
                final int max = Math.min(finalSMask.length, imageWidth * imageHeight);
                for (int i = 0; i < max && p + 2 < alphamap.length; i++) {
                    baos.put(new byte[]{alphamap[p++], alphamap[p++], alphamap[p++], finalSMask[i]});
                }
            }
        }
        d.setInt(959726687, imageWidth); //width
        d.setInt(959926393, imageHeight); //height
        d.setInt(-1344207655, 8);
        return baos.array();

    }

    // scale a single or three channel image to the new size
    private static byte[] scaleImageData(final byte[] alphamap, final int imageWidth, final int imageHeight,
                                         final int maskW, final int maskH) {
        // Here imageWidth x imageHeight is the source size and maskW x maskH the target. One byte
        // per pixel is scaled directly. Otherwise the data is taken as RGB triples, split into
        // three planes of at most length / 3 entries, each plane scaled, then interleaved again.
        if (alphamap.length == imageWidth * imageHeight) {
            return scaleChannel(alphamap, imageWidth, imageHeight, maskW, maskH);
        }
        int size = imageWidth * imageHeight;
        final int maybeSize = alphamap.length / 3;
        if (size > maybeSize) {
            size = maybeSize;
        }
        final byte[] r = new byte[size], g = new byte[size], b = new byte[size];
        int p = 0;
        for (int i = 0; i < size && p + 2 < alphamap.length; i++) {
            r[i] = alphamap[p++];
            g[i] = alphamap[p++];
            b[i] = alphamap[p++];
        }
        final byte[] rX = scaleChannel(r, imageWidth, imageHeight, maskW, maskH);
        final byte[] gX = scaleChannel(g, imageWidth, imageHeight, maskW, maskH);
        final byte[] bX = scaleChannel(b, imageWidth, imageHeight, maskW, maskH);
        p = 0;
        final int newSize = maskW * maskH;
        final byte[] rgbX = new byte[newSize * 3];
        for (int i = 0; i < newSize && p + 2 < rgbX.length; i++) {
            rgbX[p++] = rX[i];
            rgbX[p++] = gX[i];
            rgbX[p++] = bX[i];
        }
        return rgbX;
    }

    // nearest neighbour scaling of one channel
    private static byte[] scaleChannel(final byte[] alphamap, final int srcWidth, final int srcHeight,
                                       final int destWidth, final int destHeight) {
        // A single byte fills the whole target, and a one-row source is first doubled to two
        // identical rows. Each target pixel then takes the source pixel at (int)(x * srcWidth /
        // destWidth), (int)(y * rows / destHeight). Scaling 2 x 2 to 4 x 4, target x 3 reads
        // source x 1. Source indexes past the data leave the target byte at 0.
        if (alphamap.length == 1) {
            final byte b = alphamap[0];
            final byte[] newBbytes = new byte[destWidth * destHeight];
            Arrays.fill(newBbytes, b);
            return newBbytes;
        }
        int mapHeight = srcHeight;
        byte[] oldMap = alphamap;
        if (srcHeight == 1) {
            final byte[] newMap = new byte[2 * srcWidth];
            System.arraycopy(alphamap, 0, newMap, 0, srcWidth);
            System.arraycopy(alphamap, 0, newMap, srcWidth, srcWidth);
            oldMap = newMap;
            mapHeight = 2;
        }
        final float scaleX = srcWidth / (float) destWidth, scaleY = mapHeight / (float) destHeight;
        final byte[] newBytes = new byte[destWidth * destHeight];
        int yFloor, yP, srcP = 0, offset1, offset2;
        final int max = oldMap.length;
        for (int y = 0; y < destHeight; y++) {
            for (int x = 0; x < destWidth; x++) {
                offset1 = ((int) (x * scaleX));
                yFloor = (int) (y * scaleY);
                offset2 = yFloor * srcWidth;
                yP = offset1 + offset2;
                if (yP < max) {
                    newBytes[srcP] = oldMap[yP];
                }
                srcP++;
            }
        }
        return newBytes;
    }

    // fill a rectangle for every run of clear bits in the row bytes
    public static void drawBitRow(byte[] w, int p, TextMatrix c, RenderTarget formRenderer, org.jpedal.parser.RenderState gs) {

        // Each byte of w is eight pixels across. Runs of clear bits (set after the 255 - value
        // inversion) become filled rectangles from sy to sy + h, offset by the ctm's translation.
        float sx = c.ctm[2][0], sy = c.ctm[2][1], h = c.ctm[1][1], w1 = c.ctm[0][0];
        // flip if need be
        if (c.ctm[0][0] == 0 && c.ctm[0][1] > 0 && c.ctm[1][0] != 0 && c.ctm[1][1] == 0) {
            // Reached for a quarter-turn matrix with zero diagonal and positive [0][1], where
            // width and height trade places.
            float ww = h;
            h = w1;
            w1 = ww;
        }
        // Each byte spans w1 / (w.length / 2) units and each bit an eighth of that, with integer
        // division of the length. With w1 = 100 and 4 bytes, that is 50 units per byte and 6.25
        // per bit.
        double scaleStep = w1 / (w.length / 2), rowStep = scaleStep / 8.0;

        double rectEndX;

        boolean plotOn;
        double rectStartX;
        int scale;
        //process each row
        byte row;
        for (int i = 0; i < w.length; i++) {

            row = w[i];

            int rowInt = 255 - (row & 255);

            scale = 8;
            rectStartX = 0;
            plotOn = false;
            // Bits are taken least significant first while scale counts down from 7, so the byte's
            // last pixel is examined first; positions are pixel centres, (scale + 0.5) * rowStep.
            // A run opens on a set bit and closes on the next clear one. A run that reaches the
            // byte's first pixel closes on an extra pass with scale -1, half a pixel before the
            // byte.
            while (rowInt != 0 || plotOn) {
                scale--;

                rectEndX = (scale + 0.5) * rowStep + i * scaleStep;
                if ((rowInt & 1) == 1) {
                    if (!plotOn) {
                        rectStartX = rectEndX;
                        plotOn = true;
                    }

                } else {

                    if (plotOn) {
                        plotOn = false;

                        final GeneralPath rect = new GeneralPath(GeneralPath.WIND_NON_ZERO);
                        rect.moveTo((float) (sx + rectEndX), sy);
                        rect.lineTo((float) (sx + rectEndX), sy + h);
                        rect.lineTo((float) (sx + rectStartX), sy + h);
                        rect.lineTo((float) (sx + rectStartX), sy);

                        rect.closePath();

                        // The rectangle is built either way but sent to the renderer, with render
                        // mode 2, only while rendering.
                        if (gs.isRendering()) {
                            c.setRenderMode(2);
                            formRenderer.applyPath(new ShapeArea(rect), c, 70);
                        }
                    }
                }

                rowInt = rowInt >>> 1;
            }

        }
    }

    // fill the unit square of the current matrix, thin sides drawn with a line width
    public static void drawRectangle(final TextMatrix c, final RenderTarget formRenderer, final org.jpedal.parser.RenderState gs) {

        // Uses the ctm's scale terms as the size, falling back to the off-diagonal terms when a
        // scale term is 0. Negative sizes are made positive by moving the origin: h = -5 at sy =
        // 20 gives sy 15 and h 5.
        float sx = c.ctm[2][0], sy = c.ctm[2][1], h = c.ctm[1][1];

        if (h == 0) {
            h = c.ctm[1][0];
        }
        if (h < 0) {
            sy += h;
            h = -h;
        }

        float w = c.ctm[0][0];
        if (w == 0) {
            w = c.ctm[0][1];
        }
        if (w < 0) {
            sx += w;
            w = -w;
        }

        // flip if need be
        if (c.ctm[0][0] == 0 && c.ctm[0][1] > 0 && c.ctm[1][0] != 0 && c.ctm[1][1] == 0) {
            float ww = h;
            h = w;
            w = ww;
        }

        //ensure visible
        if (w < 1) {
            w = 1;
        }

        if (h < 1) {
            h = 1;
        }

        // A side under 3 units is drawn as a 1-unit side with a line width of its truncated size:
        // h = 2.6 gives line width 2 and h 1. Height is tested first, and only one side is treated
        // this way.
        int line_width = -1;

        if (h < 3) {
            line_width = (int) h;
            h = 1;
        } else if (w < 3) {
            line_width = (int) w;
            w = 1;
        }

        final GeneralPath rect = new GeneralPath(GeneralPath.WIND_NON_ZERO);
        rect.moveTo(sx, sy);
        rect.lineTo(sx, sy + h);
        rect.lineTo(sx + w, sy + h);
        rect.lineTo(sx + w, sy);

        rect.closePath();

        if (gs.isRendering()) {
            // The original line width is put back after the path is handed over, so later
            // operators see it unchanged.
            final float originalLineWidth = c.getLineWidth();
            if (line_width > 0) {
                c.setLineWidth((float) line_width);
            }
            c.setRenderMode(2);
            formRenderer.applyPath(new ShapeArea(rect), c, 70);
            if (line_width > 0) {
                c.setLineWidth(originalLineWidth);
            }
        }
    }

    /**
     * Work happens only on a full decode. In every case the clip-pending flag is cleared and the
     * path reset before returning the shape built, or null.
     */
    public static Shape fillAndStrokePath(final boolean hasClip, final boolean scanForFonts, final TextMatrix currentColor,
                              final int renderMode, final PathData currentNode, final RenderTarget formRenderer, final org.jpedal.parser.RenderState gs) {

        Area untransformedClip;

        // avoidFill is true when rendering is on, and it gates the call to the renderer.
        final boolean avoidFill = gs.isRendering();

        boolean draw;
        Shape currentShape = null;
        if (gs.isFullDecode()) {

            // hasClip selects the even-odd winding rule; otherwise the non-zero rule is used.
            if (hasClip) {
                currentNode.setEvenOddClip();
            } else {
                currentNode.setNonZeroClip();
            }

            if (scanForFonts) {
                currentNode.closePath();
            }

            currentShape = currentNode.getPath(currentColor.ctm, currentColor.getLineWidth(), 66);

            draw = currentShape != null;
            // Applies when not scanning fonts and the render mode is above 2. A pending clip with
            // a fill space id of 1498837125, fill RGB -1 (0xFFFFFFFF) and alpha 0 is not drawn as
            // a shape; instead the shape is subtracted from the current clip and that area becomes
            // the node's shape.
            if (!scanForFonts && renderMode > 2) {
                if (draw && currentNode.isClipPending() && currentColor.getClip() != null && currentColor.fillColor.getId() == 1498837125) {
                    if (currentColor.fillColor.getColor().getRGB() == -1 && currentColor.getAlpha(1) == 0f) {
                        // cut the shape out of the clip
                        untransformedClip = currentColor.getClip();
                        untransformedClip.subtract(new Area(currentShape));
                        currentShape = untransformedClip;
                        currentNode.setShape(currentShape);
                    }

                }
            }

            if (avoidFill && draw) {

                // An RGB of 0xFF000000 with alpha 0 selects render mode 1; anything else selects
                // mode 3.
                if (currentColor.fillColor.getColor().getRGB() == -16777216 && currentColor.getAlpha(1) == 0f) {
                    currentColor.setRenderMode(1);
                } else {
                    currentColor.setRenderMode(3);
                }

                formRenderer.applyPath(currentNode, currentColor, 66);
            }

        }
        // Runs whether or not anything was decoded, so the node always starts empty for the next
        // path.
        currentNode.setClipPending(false);
        currentNode.resetPath();
        return currentShape;
    }

    public static void fillPath(final int optionalContent, final boolean BDC, final int iCount,
                                final PathData currentNode, final TextMatrix c, final org.jpedal.codec.FontSource currentPdfFile, final RenderTarget formRenderer, final org.jpedal.parser.RenderState gs,
                                final float scaling, final org.jpedal.parser.StreamViewer imageDecoder) {
        // The soft-mask branch runs only when the mask has dictionary 23 and the fill space is one
        // of three ids or a qualifying pattern. It draws through an image, resets the path and
        // returns early.
        if (c.softMask != null && c.softMask.getDictionary(23) != null) {

            // True only for a pattern fill whose base space has id 1785221209 and whose paint is a
            // direct, active ShadingPatternPaint, with BDC set. The casts are reached only after
            // the id checks pass.
            final boolean isHighRes = c.fillColor.getId() == 1146450818 &&
                    ((PatternColorSpace) c.fillColor).getBaseColorSpace().getId() == 1785221209 &&
                    c.fillColor.getColor().isDirect() &&
                    ((ShadingPatternPaint) c.fillColor.getColor()).isActive() && BDC;

            if (c.fillColor.getId() == 1568372915 || c.fillColor.getId() == 1785221209 || c.fillColor.getId() == 1498837125 || isHighRes) {
                if (BDC) {
                    currentNode.setEvenOddClip();
                } else {
                    currentNode.setNonZeroClip();
                }

                currentNode.closePath();

                // A null path leaves nothing to fill through, so the mask is drawn as an image at
                // the rectangle stored under key 303185736. Otherwise the else branch uses the
                // mask as a texture for the path.
                if (currentNode.getPath(c.ctm, c.getLineWidth(), 70) == null) {

                    final PdfObject shading = c.softMask.getDictionary(23);

                    currentPdfFile.readObject(shading);

                    float[] dp = shading.getFloatArray(303185736);

                    // Each entry is rounded by adding 0.5 and truncating, so 12.6 gives 13.
                    // Negative starts clamp to 0; the ends are not clamped.
                    int startX = (int) (dp[0] + 0.5f);
                    int startY = (int) (dp[1] + 0.5f);
                    int endX = (int) (dp[2] + 0.5f);
                    int endY = (int) (dp[3] + 0.5f);
                    if (startX < 0) {
                        startX = 0;
                    }
                    if (startY < 0) {
                        startY = 0;
                    }

                    //decode into an image
                    final BufferedImage image = org.jpedal.parser.image.MaskImageBuilder.createMaskImage(shading, startX, endX, startY, endY,
                            currentPdfFile, gs, imageDecoder, iCount, scaling, false, 1.0F, c);

                    final TextMatrix figureColor = new TextMatrix(c);

                    // Scales the unit square to the image size with a negative height, flipping it
                    // vertically, then translates to the start corner.
                    figureColor.ctm = new float[][]{
                            {image.getWidth(), 0, 0},
                            {0, -image.getHeight(), 0},
                            {0, 0, 1}};
                    figureColor.x = startX;
                    figureColor.y = startY;

                    figureColor.ctm[2][0] = figureColor.x;
                    figureColor.ctm[2][1] = figureColor.y;

                    final PdfPaint glColor = c.fillColor.getColor();

                    final int rgb = glColor.getRGB();

                    // With a background array, the fill space is temporarily set to that colour to
                    // read its RGB, then its paint is restored with setSource(glColor). Without
                    // one the background is black (0).
                    float[] bg = c.softMask.getFloatArray(4627);

                    int bck = 0;

                    if (bg != null) {
                        c.fillColor.setColor(bg);

                        bck = c.fillColor.getColor().getRGB();

                        c.fillColor.setSource(glColor);
                    }

                    int bckA = (bck >> 16) & 0xff;
                    int bckB = (bck >> 8) & 0xff;
                    int bckC = bck & 0xff;

                    final BufferedImage tempImage2 = new BufferedImage(
                            image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);

                    int[] pixelData = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
                    int[] stripsOut = ((DataBufferInt) tempImage2.getRaster().getDataBuffer()).getData();

                    int a;
                    int rA, rB, rC, grayVal;
                    for (int i = 0; i < pixelData.length; i++) {

                        // Output alpha is the pixel's alpha times its weighted grey (77, 152 and
                        // 28, then >> 16), and the colour is always the fill's RGB. The expression
                        // groups as ((a * grey) >> 16) << 24 | (rgb & 0xffffff). a = 255 over
                        // mid-grey 128 gives (255 * 128 * 257) >> 16 = 127.
                        grayVal = pixelData[i];
                        a = grayVal >>> 24;
                        rA = ((grayVal >> 16) & 0xff);
                        rB = ((grayVal >> 8) & 0xff);
                        rC = (grayVal & 0xff);

                        // Transparent pixels take the background colour. Partial ones blend with
                        // it, dividing by 256 in place of 255: a = 128 over background 0 turns 200
                        // into (200 * 128) >> 8 = 100.
                        if (a == 0) {
                            rA = bckA;
                            rB = bckB;
                            rC = bckC;
                        } else if (a < 255) {
                            int n = 255 - a;

                            rA = ((rA * a + bckA * n) >> 8);
                            rB = ((rB * a + bckB * n) >> 8);
                            rC = ((rC * a + bckC * n) >> 8);

                        }

                        // alpha from pixel alpha times gray level, colour from the fill
                        stripsOut[i] = a * (rA * 77 + rB * 152 + rC * 28) >> 16 << 24 | rgb & 0xffffff;

                    }

                    // draw the image onto the page
                    formRenderer.addImage(gs.getOffset(), tempImage2, figureColor, false, "F", -1);

                    //flush for GC
                    image.flush();

                } else {

                    // The same mask dictionary is read again below for its coordinates.
                    final PdfObject imageObj = c.softMask.getDictionary(23);
                    currentPdfFile.readObject(imageObj);

                    float[] dp = imageObj.getFloatArray(303185736);

                    int startX = (int) (dp[0] + 0.5f);
                    int startY = (int) (dp[1] + 0.5f);
                    int endX = (int) (dp[2] + 0.5f);
                    int endY = (int) (dp[3] + 0.5f);
                    if (startX < 0) {
                        startX = 0;
                    }
                    if (startY < 0) {
                        startY = 0;
                    }

                    // process an image for transparency effect and plot
                    final BufferedImage image = org.jpedal.parser.image.MaskImageBuilder.createMaskImage(imageObj, startX, endX, startY, endY,
                            currentPdfFile, gs, imageDecoder, iCount, scaling, false, 1.0F, c);

                    // create a color
                    final BufferedImage maskedImage = applyFillColor(c, currentPdfFile, image);
                    image.flush();

                    final PdfObject image_ref = c.softMask.getDictionary(23);
                    currentPdfFile.readObject(image_ref);

                    // get co-ords
                    float[] coords = image_ref.getFloatArray(303185736);

                    int ax = (int) (coords[0] + 0.5f);
                    int ay = (int) (coords[1] + 0.5f);
                    int aw = (int) (coords[2] + 0.5f);
                    int aEndY = (int) (coords[3] + 0.5f);
                    if (ax < 0) {
                        ax = 0;
                    }
                    if (ay < 0) {
                        ay = 0;
                    }
                    // Width and height are made positive, and zero becomes 1 so the crop rectangle
                    // is never empty. Coordinates 10, 10, 10, 40 give a 1 x 30 crop at (10, 10).
                    int iw = aw - ax, ih = aEndY - ay;
                    if (iw < 0) {
                        iw = -iw;
                    } else if (iw == 0) {
                        iw = 1;
                    }
                    if (ih < 0) {
                        ih = -ih;
                    } else if (ih == 0) {
                        ih = 1;
                    }

                    final Rectangle hires_crop = new Rectangle(ax, ay, iw, ih);
                    final TextMatrix values = new TextMatrix(c);

                    // When iCount is 0 the texture is mapped through the current ctm; otherwise it
                    // uses the identity matrix.
                    if (iCount == 0) {
                        values.fillColor.setSource(new TransformedTexturePaint(maskedImage, hires_crop, c.ctm));
                    } else {
                        values.fillColor.setSource(new TransformedTexturePaint(maskedImage, hires_crop,
                                new float[][]{{1, 0, 0}, {0, 1, 0}, {0, 0, 1}}));
                    }

                    // draw image
                    values.setRenderMode(2);
                    // The copy's stroke paint is set to the original's current stroke paint before
                    // the path is drawn with the texture fill.
                    values.strokeColor.setSource(c.strokeColor.getColor());

                    formRenderer.applyPath(currentNode, values, 70);

                }
                currentNode.resetPath();
                return;
            }
        }


        // Without a qualifying soft mask the path is filled normally, and only on a full decode;
        // BDC again selects even-odd winding.
        if (gs.isFullDecode()) {
            if (BDC) {
                currentNode.setEvenOddClip();
            } else {
                currentNode.setNonZeroClip();
            }

            currentNode.closePath();
            final Shape currentShape = currentNode.getPath(c.ctm, c.getLineWidth(), 70);

            final ClipPath clip = gs.getCodec();
            if (clip != null) {
                if (BDC) {
                    c.fillColor.getColor();
                    c.strokeColor.getColor();
                } else {
                    c.fillColor.getColor();
                    c.strokeColor.getColor();
                }
            }

            // if needed set other parameters and draw
            if (currentShape != null && gs.isRendering()) {
                // Only a path that produced a shape reaches the renderer, and only while
                // rendering.
                c.setRenderMode(2);

                formRenderer.applyPath(currentNode, c, 70);

            }
        }

        // Cleared on this path too, so the next operator starts with an empty node.
        currentNode.setClipPending(false);
        currentNode.resetPath();

    }


    /**
     * uses the image as alpha mask for the fill colour, blending with the background if set
     */
    private static BufferedImage applyFillColor(
            final TextMatrix c,
            final org.jpedal.codec.FontSource currentPdfFile,
            final BufferedImage image) {
        //get the fill color
        final PdfPaint glColor = c.fillColor.getColor();
        // The fill's alpha (the top byte of its RGB) scales every output alpha, and the output
        // colour is always the fill's RGB. Only with a background array are pixels blended over it
        // first; otherwise their raw colour feeds the grey weighting.
        final int rgb = glColor.getRGB();

        float[] bg = c.softMask.getFloatArray(4627);
        int bck = 0;
        boolean isUsingDecode = false;


        if (bg != null) {
            // The background RGB from MaskRenderer is installed briefly as the fill paint to read
            // it back, and the original paint is restored right after.
            int bckValue = org.jpedal.o.c.mask.MaskRenderer.getBackgroundRgb(c, currentPdfFile, bg);

            PdfColor myGLColor = new PdfColor(bckValue);
            c.fillColor.setSource(myGLColor);

            bck = c.fillColor.getColor().getRGB();

            c.fillColor.setSource(glColor);
            isUsingDecode = true;
        }

        final int fillAlpha = rgb >>> 24;
        final int red = (bck >> 16) & 0xff;
        final int green = (bck >> 8) & 0xff;
        final int blue = bck & 0xff;

        //create image we will convert
        final BufferedImage tempImage2 = new BufferedImage(
                image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);

        int[] pixelData = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
        int[] stripsOut = ((DataBufferInt) tempImage2.getRaster().getDataBuffer()).getData();

        int currentRGBOfPixel;
        int a;
        int rA, rB, rC;
        // Same blending and weighting as the image branch of fillPath, except that the fill alpha
        // replaces the pixel alpha as the multiplier. Fill alpha 255 over pixel (128, 128, 128)
        // gives alpha 127. With no background set, a transparent pixel still contributes its raw
        // RGB.
        for (int i = 0; i < pixelData.length; i++) {
            currentRGBOfPixel = pixelData[i];

            a = currentRGBOfPixel >>> 24;
            rA = ((currentRGBOfPixel >> 16) & 0xff);
            rB = ((currentRGBOfPixel >> 8) & 0xff);
            rC = (currentRGBOfPixel & 0xff);

            if (isUsingDecode) {
                if (a == 0) {
                    rA = red;
                    rB = green;
                    rC = blue;
                } else if (a < 255) {
                    int n = 255 - a;

                    rA = ((rA * a + red * n) >> 8);
                    rB = ((rB * a + green * n) >> 8);
                    rC = ((rC * a + blue * n) >> 8);
                }
            }

            // alpha from fill alpha times gray level, colour from the fill
            stripsOut[i] = fillAlpha * (rA * 77 + rB * 152 + rC * 28) >> 16 << 24 | rgb & 0xffffff;
        }
        return tempImage2;
    }

    // only 1 and 2 are passed on, anything else becomes 0
    public static void applyModeValue(
            final boolean isFill,
            final int mode,
            final TextMatrix c) {

        // isFill chooses between line join (true) and line cap (false); the value mapping is the
        // same for both.
        int value = 0;
        if (isFill) {
            if (mode == 1)
                value = 1;
            if (mode == 2)
                value = 2;

            c.setLineJoin(value);
            return;
        }
        if (mode == 1)
            value = 1;
        if (mode == 2)
            value = 2;

        c.setLineCap(value);
    }

    public static Shape strokePath(
            final boolean currentSMaskAlphaType,
            final TextMatrix c,
            final PathData currentNode,
            final RenderTarget formRenderer,
            final org.jpedal.parser.RenderState gs) {
        // Only a full decode builds and draws anything. The clip-pending flag and the path are
        // cleared afterwards in every case.
        final boolean avoidFill = gs.isRendering();
        Area untransformedClip;
        Shape currentShape = null;
        boolean draw;
        if (gs.isFullDecode()) {

            // closePath is applied only when currentSMaskAlphaType is true.
            if (currentSMaskAlphaType) {
                currentNode.closePath();
            }
            currentShape = currentNode.getPath(c.ctm, c.getLineWidth(), 83);

            draw = currentShape != null;
            // A clip whose bounds have zero width or height hides everything, so the stroke is
            // dropped and the node's shape cleared. A null clip allows drawing.
            if (draw) {
                untransformedClip = c.getClip();
                //deactivate non visible drawing
                if (untransformedClip != null && (untransformedClip.getBounds().getWidth() == 0 || untransformedClip.getBounds().getHeight() == 0)) {
                    draw = false;
                    currentShape = null;
                    currentNode.setShape(null);
                }
            }
            if (draw) {
                // Shapes under 1 unit wide and at most 1 unit high are replaced by their
                // floating-point bounding rectangle, both as the returned shape and as the node's
                // shape.
                if (currentShape.getBounds().getWidth() < 1 && currentShape.getBounds().getHeight() <= 1) {
                    currentShape = currentShape.getBounds2D();

                    currentNode.setShape(currentShape);

                }
                if (avoidFill) {
                    // The stroke paint receives the TextMatrix before render mode 1 is set and the
                    // node is drawn.
                    c.strokeColor.getColor().setTextMatrix(c);
                    c.setRenderMode(1);

                    formRenderer.applyPath(currentNode, c, 83);
                }
            }

            // A pending clip is updated with the final shape, or with null when the stroke was
            // dropped or produced no shape.
            if (currentNode.isClipPending()) {
                if (currentShape == null) {
                    c.updateClip((Area) null);
                } else {
                    c.updateClip(new Area(currentShape));
                }
            }

        }
        currentNode.setClipPending(false);
        currentNode.resetPath();

        return currentShape;
    }

    // read the marked content properties and update the optional content state
    public static PdfObject readMarkedContentProperties(int start, final int end, final byte[] stream, final String ref,
                                                 final org.jpedal.codec.FontSource currentPdfFile, final org.jpedal.parser.RenderState gs, final org.jpedal.parser.StreamViewer decoder) {
        // Finds either an inline dictionary or a name before BDC. It then numbers this
        // marked-content section, resolves the optional-content name, updates visibility from the
        // filter and records the number as pending.
        final PdfObject properties = new PropertyObject(ref);
        properties.setID(1184787);

        final int dataStart = start;
        // start is moved to at least 1 because the scan reads stream[start - 1].
        if (start <= 0) {
            start = 1;
        }

        boolean isData = true;
        // The scan stops on a '<' at start or just before it, or breaks on the three bytes BDC,
        // which means the properties are given by name.
        while (start < stream.length && stream[start] != '<' && stream[start - 1] != '<') {
            start++;
            if (stream[start] == 'B' && stream[start + 1] == 'D' && stream[start + 2] == 'C') {
                isData = false;
                break;
            }
        }

        if (isData) {
            final DecoderBase objData = new DecoderBase(currentPdfFile.getObjectReader());
            objData.setEndPoint(end);
            objData.readDictionaryAsObject(properties, start + 1, stream);
        }

        // The counter rises on every call, with or without a filter, so every section gets a
        // number.
        gs.setCount(gs.getCount() + 1);
        if (gs.decodeFilter != null && gs.isFullDecode()) {
            String name;
            // A dictionary gives the name from key 7955, or failing that from a child dictionary's
            // text value.
            if (isData) {
                name = properties.getName(7955);
                if (name == null) {
                    final PdfObject child = properties.getDictionary(826881374);
                    if (child != null) {
                        name = child.getTextValue(960773209);
                    }
                }
            } else {
                // For the name form the last /OC in the range wins. The name starts after the next
                // '/' and runs to CR, LF, space or '/'; in '/OC /oc1 BDC' the name is 'oc1'.
                name = "";
                for (int pos = dataStart; pos < end; pos++) {
                    if (stream[pos] == '/' && stream[pos + 1] == 'O' && stream[pos + 2] == 'C') {
                        pos += 2;
                        while (stream[pos] != '/') {
                            pos++;
                        }
                        pos++;
                        final int nameStart = pos;
                        int nameLength = 0;
                        while (pos < end) {
                            pos++;
                            nameLength++;
                            if (stream[pos] == 13 || stream[pos] == 10 || stream[pos] == 32 || stream[pos] == '/') {
                                break;
                            }
                        }
                        // Decoded with the platform's default charset.
                        name = new String(stream, nameStart, nameLength);
                    }
                }
            }
            // A null or empty name leaves visibility unchanged. Otherwise the named properties are
            // fetched, added to the filter if found, and visibility is set from the filter.
            if (name != null && !name.isEmpty()) {
                final byte[] data = (byte[]) decoder.readObject(org.jpedal.parser.StreamViewer.PROPERTIES, name);
                if (data != null) {
                    gs.decodeFilter.addProperties(data, name);
                }
                gs.setEnabled(gs.decodeFilter.isVisible(name, true));
            }
            if (gs.isFullDecode()) {
                gs.getPending().add(gs.getCount());
            }
        }
        return properties;
    }

    // hex value of the bytes, other characters are skipped
    public static int parseHex(final int offset, final int length, final byte[] data) {
        // Upper- and lower-case hex letters and digits count; any other byte is skipped, so '1F'
        // and '1 f' both give 31. More than eight digits shift the oldest out of the int.
        int value = 0;
        for (int pos = 0; pos < length; pos++) {
            final byte ch = data[offset + pos];
            final int digit = 65 <= ch && ch <= 70 ? ch - 55
                    : 97 <= ch && ch <= 102 ? ch - 87 : 48 <= ch && ch <= 57 ? ch - 48 : -1;
            if (digit != -1) {
                value = value << 4 | digit;
            }
        }
        return value;
    }

    /**
     * Returns how many bytes from offset must be consumed to take in two hex digits, counting
     * skipped bytes: 'a b' gives 3 and '4F' gives 2. It stops early at the end of data.
     */
    public static int countHexBytes(final int offset, final byte[] data, final int unused) {
        int count = 0;
        int digits = 0;
        while (digits < 2 && offset + count < data.length) {
            count++;
            final byte ch = data[offset + count - 1];
            if (ch >= 48 && ch <= 57 || ch >= 65 && ch <= 70 || ch >= 97 && ch <= 102) {
                digits++;
            }
        }
        return count;
    }

    // grows the area by one unit on every side
    public static Area expandArea(final Area area) {
        // Moves the bounds to the origin, scales them so width and height grow by 2, then moves
        // them to one unit above and left of the old corner. Bounds 10, 10, 20 x 10 scale by 22/20
        // and 12/10 and end at 9, 9, 22 x 12. The input is cloned, not changed, and null gives
        // null.
        if (area != null) {
            final double scaleX = (area.getBounds2D().getWidth() + 2.0) / area.getBounds2D().getWidth();
            final double scaleY = (area.getBounds2D().getHeight() + 2.0) / area.getBounds2D().getHeight();
            final double x = area.getBounds2D().getX();
            final double y = area.getBounds2D().getY();
            final Area expanded = (Area) area.clone();
            expanded.transform(AffineTransform.getTranslateInstance(-x, -y));
            expanded.transform(AffineTransform.getScaleInstance(scaleX, scaleY));
            expanded.transform(AffineTransform.getTranslateInstance(x - 1.0, y - 1.0));
            return expanded;
        }
        return null;
    }

    // true if the shape has fewer than 6 segments and no curves
    public static boolean isSimpleShape(final Shape shape) {
        // Counts path segments up to 6, forcing the count to 6 on any curve. moveTo, three lineTo
        // and closePath count 5 and pass; a sixth segment of any kind fails, and an empty path
        // passes.
        int count = 0;
        final PathIterator pathIterator = shape.getPathIterator(null);
        final float[] coords = new float[6];
        while (!pathIterator.isDone() && count < 6) {
            final int currentSegment = pathIterator.currentSegment(coords);
            pathIterator.next();
            count++;
            if (currentSegment == PathIterator.SEG_CUBICTO || currentSegment == PathIterator.SEG_QUADTO) {
                count = 6;
            }
        }
        return count < 6;
    }

    public static AffineTransform getPrintTransform(final Rectangle crop, int rotation, final PageFormat format,
                                                    final boolean autoRotate, final boolean center, final boolean matchOrientation,
                                                    final int scalingMode) {
        // AffineTransform's rotate, translate and scale each concatenate, so the calls made last
        // act first on page points. Points are mirrored across the crop width, scaled, centred,
        // offset to the imageable area and the crop origin, then turned.
        final AffineTransform transform = new AffineTransform();
        double scale = 1.0;
        boolean rotated = false;
        // With autoRotate or matchOrientation, the page is turned when the imageable area and the
        // crop differ in orientation. A page rotation of 90 or 270 reverses the crop's orientation
        // for this test.
        if (autoRotate || matchOrientation) {
            final boolean pageLandscape = format.getImageableWidth() > format.getImageableHeight();
            boolean cropLandscape = crop.width > crop.height;
            if (rotation == 90 || rotation == 270) {
                cropLandscape = crop.width < crop.height;
            }
            rotated = pageLandscape != cropLandscape;
        }
        // Unturned output adds 180 degrees and turned output 90, reduced below 360: rotation 0
        // becomes 180, and 270 when turned becomes 0.
        if (!rotated) {
            rotation += 180;
        } else {
            rotation += 90;
        }
        if (rotation >= 360) {
            rotation -= 360;
        }
        // For 90 and 270 the crop's width and height swap when fitting.
        final double width = rotation % 180 == 0 ? (double) crop.width : crop.height;
        final double height = rotation % 180 == 0 ? (double) crop.height : crop.width;
        final double scaleX = (format.getImageableWidth() - 1.0) / width;
        final double scaleY = (format.getImageableHeight() - 1.0) / height;
        // The test groups as (shrink needed && mode 2) || mode 1, so mode 1 always fits, mode 2
        // only shrinks, and other modes keep scale 1. Imageable 500 x 700 with crop 600 x 800
        // gives min(499/600, 699/800), about 0.832.
        if ((scaleX < 1.0 || scaleY < 1.0) && scalingMode == 2 || scalingMode == 1) {
            scale = Math.min(scaleX, scaleY);
        }
        // Turns by whole quarters, then shifts by the scaled crop size for that quarter so the
        // turned page lands back on the positive axes.
        if (rotation != 0 || rotated) {
            final int quarter = rotation / 90;
            transform.rotate(quarter * 3.141592653589793 / 2.0);
            switch (quarter) {
                case 1:
                    transform.translate(0.0, -(crop.height * scale));
                    break;
                case 2:
                    transform.translate(-(crop.width * scale), -(crop.height * scale));
                    break;
                case 3:
                    transform.translate(-(crop.width * scale), 0.0);
                    break;
                default:
                    break;
            }
        }
        // The crop origin shift is the same for all four right angles; other angles skip it.
        if (crop.x != 0 || crop.y != 0) {
            switch (rotation) {
                case 0:
                case 90:
                case 180:
                case 270:
                    transform.translate(crop.x * scale, -crop.y * scale);
                    break;
                default:
                    break;
            }
        }
        // The imageable origin's signs depend on the turn because the translation is applied in
        // turned axes.
        switch (rotation) {
            case 0:
                transform.translate(format.getImageableX(), format.getImageableY());
                break;
            case 90:
                transform.translate(format.getImageableX(), -format.getImageableY());
                break;
            case 180:
                transform.translate(-format.getImageableX(), -format.getImageableY());
                break;
            case 270:
                transform.translate(-format.getImageableX(), format.getImageableY());
                break;
            default:
                break;
        }
        // Centring splits the leftover imageable space evenly, with swapped dimensions and signs
        // for each turn. Imageable width 500 and scaled crop width 400 at rotation 0 give an x
        // offset of 50.
        if (center) {
            double offsetX = 0.0;
            double offsetY = 0.0;
            switch (rotation) {
                case 0:
                    offsetX = (format.getImageableWidth() - crop.width * scale) / 2.0;
                    offsetY = (format.getImageableHeight() - crop.height * scale) / 2.0;
                    break;
                case 90:
                    offsetX = (format.getImageableHeight() - crop.width * scale) / 2.0;
                    offsetY = -((format.getImageableWidth() - crop.height * scale) / 2.0);
                    break;
                case 180:
                    offsetX = -(format.getImageableWidth() - crop.width * scale) / 2.0;
                    offsetY = -(format.getImageableHeight() - crop.height * scale) / 2.0;
                    break;
                case 270:
                    offsetX = -(format.getImageableHeight() - crop.width * scale) / 2.0;
                    offsetY = (format.getImageableWidth() - crop.height * scale) / 2.0;
                    break;
                default:
                    break;
            }
            transform.translate(offsetX, offsetY);
        }
        if (scalingMode != 0) {
            transform.scale(scale, scale);
        }
        // Mirrors x and shifts by the crop width; as the last calls, these act on points before
        // everything above.
        transform.scale(-1.0, 1.0);
        transform.translate(-crop.width, 0.0);
        return transform;
    }

    public static double[] getPageTransform(final int page, final int rotation, final float scaling, final org.jpedal.pdf.PageOffsets pageData) {
        // Box values are multiplied by scaling, and the finished matrix is also scaled by it after
        // the rotation steps. Width and height cover the crop box plus its offset from the media
        // box, truncated to int: crop width 500 at x 50 over a media box at 0 gives 550.
        final double mediaX = pageData.getMediaBoxX(page) * scaling;
        final double mediaY = pageData.getMediaBoxY(page) * scaling;
        final double mediaHeight = pageData.getMediaBoxHeight(page) * scaling;
        final double cropWidth = pageData.getCropBoxWidth(page) * scaling;
        final double cropHeight = pageData.getCropBoxHeight(page) * scaling;
        final double cropX = pageData.getCropBoxX(page) * scaling;
        final double cropY = pageData.getCropBoxY(page) * scaling;
        final AffineTransform transform = new AffineTransform();
        final double[] matrix = new double[6];
        final int width = (int) (cropWidth + (cropX - mediaX));
        final int height = (int) (cropHeight + (cropY - mediaY));
        // With a bottom-left origin each case also flips y. The term mediaHeight - cropHeight -
        // (cropY - mediaY) is the gap between the crop box top and the media box top, which the
        // translations remove.
        switch (rotation) {
            case 90:
                transform.rotate(1.5707963267948966);
                if (pageData.getOrigin() == org.jpedal.n.PageOrigin.BOTTOM_LEFT) {
                    transform.translate(0.0, cropY + mediaY - (mediaHeight - cropHeight - (cropY - mediaY)));
                    transform.scale(1.0, -1.0);
                }
                break;
            case 180:
                // Rotates about (width / 2, height / 2) with int division, so width 595 gives 297.
                transform.rotate(3.141592653589793, width / 2, height / 2);
                if (pageData.getOrigin() == org.jpedal.n.PageOrigin.BOTTOM_LEFT) {
                    transform.translate(-(cropX + mediaX), height + (cropY + mediaY) - (mediaHeight - cropHeight - (cropY - mediaY)));
                    transform.scale(1.0, -1.0);
                }
                break;
            case 270:
                transform.rotate(-1.5707963267948966, width / 2, height / 2);
                if (pageData.getOrigin() == org.jpedal.n.PageOrigin.BOTTOM_LEFT) {
                    // The current translation is read back and swapped into a new translate before
                    // the flip.
                    final double translateX = transform.getTranslateX();
                    transform.translate(height - transform.getTranslateY(), -translateX);
                    transform.translate(0.0, height);
                    transform.scale(1.0, -1.0);
                    transform.translate(-(cropX + mediaX), -(mediaHeight - cropHeight - (cropY - mediaY)));
                }
                break;
            default:
                if (pageData.getOrigin() == org.jpedal.n.PageOrigin.BOTTOM_LEFT) {
                    transform.translate(0.0, height);
                    transform.scale(1.0, -1.0);
                    transform.translate(0.0, -(mediaHeight - cropHeight - (cropY - mediaY)));
                }
                break;
        }
        transform.scale(scaling, scaling);
        // getMatrix fills the six values in AffineTransform order: m00, m10, m01, m11, m02, m12.
        transform.getMatrix(matrix);
        return matrix;
    }

    /**
     * Max-heap sift over keys, moving each value with its key; end is the last heap index,
     * inclusive. The root's key and value are held aside and written once, into the slot where
     * they stop.
     */
    private static void siftDown(final long[] keys, final int[] values, final int start, final int end) {
        int root = start;
        final long rootKey = keys[root];
        final int rootValue = values[root];
        int child = 2 * start + 1;
        if (child < end && keys[child] < keys[child + 1]) {
            child++;
        }
        while (child <= end && rootKey < keys[child]) {
            keys[root] = keys[child];
            values[root] = values[child];
            root = child;
            child = 2 * child + 1;
            if (child < end && keys[child] < keys[child + 1]) {
                child++;
            }
        }
        keys[root] = rootKey;
        values[root] = rootValue;
    }

    // heap sort of values by their keys; the keys array itself is left unchanged
    public static void sortByKeys(final long[] keys, final int[] values) {
        // Values end up in ascending key order: keys {30, 10, 20} with values {0, 1, 2} leave
        // values {1, 2, 0}. Heap sort is not stable, so values with equal keys may come out in any
        // order. values must be at least as long as keys; empty and one-element input are left as
        // they are.
        final int length = keys.length;
        final long[] keyCopy = new long[length];
        System.arraycopy(keys, 0, keyCopy, 0, length);
        int start = keyCopy.length / 2;
        int end = keyCopy.length - 1;
        // Builds the heap from the last parent down to index 0.
        while (start > 0) {
            start--;
            siftDown(keyCopy, values, start, end);
        }
        // Swaps the largest remaining key to the end, shrinks the heap and sifts from the root;
        // start is already 0 after the first loop.
        while (end > 0) {
            final long key = keyCopy[0];
            final int value = values[0];
            keyCopy[0] = keyCopy[end];
            values[0] = values[end];
            keyCopy[end] = key;
            values[end] = value;
            end--;
            siftDown(keyCopy, values, start, end);
        }
    }
}
