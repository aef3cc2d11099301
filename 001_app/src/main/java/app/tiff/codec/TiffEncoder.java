/*
 * Encodes a BufferedImage as a single-image, big-endian TIFF written straight to an OutputStream.
 * write() picks samples per pixel, bits per sample, an optional palette and the photometric value
 * from the image type and the compression setting, then unpacks the pixels into one byte buffer
 * and compresses it. It then writes the header, one directory, the out-of-line values and the
 * pixel strip, using offsets it computes in advance. The private helpers write directory entries
 * and big-endian shorts and ints, so every offset depends on the exact order in which write()
 * emits bytes.
 */
package app.tiff.codec;

import app.image.AbstractImageWriter;
import app.image.Encoder;
import app.image.codec3.ExtendedPixelParams;
import image.jpeg.JpegDecoder;
import app.tiff.exif.TiffTag;
import image.tiff.options.ResolutionUnit;
import image.tiff.options.TiffCompression;
import image.tiff.options.TiffOptions;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.Deflater;

import org.jpedal.dct.FlateFilter;
import org.jpedal.dct.LzwFilter;

public final class TiffEncoder extends AbstractImageWriter
        implements Encoder {

  /**
   * Stays at the default options unless the constructor receives a non-null value, so write() can
   * read it without a null check.
   */
  private TiffOptions settings = new TiffOptions();

  /**
   * @param settings tif settings needed
   */
  public TiffEncoder(TiffOptions settings) {
    // A null argument is ignored, so the encoder falls back to a default TiffOptions.
    if (settings != null) {
      this.settings = settings;
    }
  }

  public TiffEncoder() {
  }


  /**
   * Builds the whole file in one pass, so every offset in the directory must be known before the
   * directory is written. The entry count, offsets and trailing data must stay in step: adding a
   * tag means updating noOfValues and any offsets placed after it.
   */
  @Override
  public final void write(final BufferedImage image, final OutputStream out)
          throws IOException {

    // Width and height are read from the caller's image, while every type check and pixel read
    // below uses the wrapped image8Bit.
    final int height = image.getHeight();
    final int width = image.getWidth();

    //get type so we can make right depending on options
    BufferedImage image8Bit = wrapImage(image);

    //write TIFF header
    out.write(new byte[]{'M', 'M'});//use big-endian format
    out.write(new byte[]{0, 42});//magic number

    //write directory offset info - data start straight away so value is 8
    out.write(new byte[]{0, 0, 0, 8});

    // xmpData is derived from this value, and the XMP tag, its count and its bytes are written
    // only when it is non-null.
    String xmpString = null;

    //get data about the image
    final byte[] xmpData = xmpString != null ? xmpString.getBytes() : null;

    int samplesPerPixel;

    // The sample count follows the image type: 4 for alpha types, 1 for gray, indexed and binary
    // types, and 3 for everything else. The JPEG branch below can override it.
    switch (image8Bit.getType()) {
      case BufferedImage.TYPE_INT_ARGB:
      case BufferedImage.TYPE_INT_ARGB_PRE:
      case BufferedImage.TYPE_4BYTE_ABGR:
      case BufferedImage.TYPE_4BYTE_ABGR_PRE:
        samplesPerPixel = 4;
        break;

      case BufferedImage.TYPE_BYTE_INDEXED:
      case BufferedImage.TYPE_BYTE_GRAY:
      case BufferedImage.TYPE_BYTE_BINARY:
      case BufferedImage.TYPE_USHORT_GRAY:
        samplesPerPixel = 1;
        break;

      default:
        samplesPerPixel = 3;
    }

    int bitsPerSample;

    switch (image8Bit.getType()) {
      case BufferedImage.TYPE_BYTE_BINARY:
        // Packed binary images report their bits per pixel (for example 1, 2 or 4) through the
        // color model, which becomes the single BitsPerSample value.
        bitsPerSample = image8Bit.getColorModel().getPixelSize();
        break;

      case BufferedImage.TYPE_USHORT_GRAY:
        bitsPerSample = 16;
        break;

      default:
        bitsPerSample = 8; //8 bits per value
    }

    byte[] paletteData = null;

    // Write position into paletteData. The pixel loops reuse it and reset it to 0 first.
    int pointer = 0;

    //add lookup table if indexed
    switch (image8Bit.getType()) {

      case BufferedImage.TYPE_BYTE_BINARY:
      case BufferedImage.TYPE_BYTE_INDEXED:

        IndexColorModel colorModel = (IndexColorModel) image8Bit.getColorModel();

        final int paletteSize = paletteSize(image8Bit);

        // The TIFF color map holds all reds, then all greens, then all blues, each entry a 16-bit
        // value. For example, 256 entries give (256 * 3) << 1 = 1536 bytes.
        paletteData = new byte[paletteSize * 3 << 1]; //2 bytes per entry

        final byte[] reds = new byte[paletteSize];
        colorModel.getReds(reds);

        final byte[] greens = new byte[paletteSize];
        colorModel.getGreens(greens);

        final byte[] blues = new byte[paletteSize];
        colorModel.getBlues(blues);

        //write out data (2 bytes per color) at start
        for (int i = 0; i < paletteSize; i++) {
          // Only the first byte of each 2-byte entry is set. In big-endian order this stores the
          // 8-bit value in the high byte with a zero low byte, so red 0x7F is written as 0x7F00.
          paletteData[pointer] = reds[i];
          pointer = pointer + 2;
        }

        for (int i = 0; i < paletteSize; i++) {
          paletteData[pointer] = greens[i];
          pointer = pointer + 2;
        }

        for (int i = 0; i < paletteSize; i++) {
          paletteData[pointer] = blues[i];
          pointer = pointer + 2;
        }
        break;
    }

    //bilevel images may not have a color map
    final boolean isBilevel = image8Bit.getType() == BufferedImage.TYPE_BYTE_GRAY
            || image8Bit.getType() == BufferedImage.TYPE_USHORT_GRAY;

    // Gray types get 1 (BlackIsZero), a palette gives RGB_Palette, and all other types give RGB.
    // The JPEG case below overrides this.
    int photometricInterpretation;
    int compressionType = 1; //no compression

    if (isBilevel) {
      photometricInterpretation = 1; //BlackIsZero
    } else {

      if (paletteData != null) {
        photometricInterpretation = PhotometricInterpretation.RGB_Palette.code;
      } else {
        photometricInterpretation = PhotometricInterpretation.RGB.code;
      }

    }

    // Only the TIFF compression code is chosen here. The actual compression of the pixels happens
    // after they are unpacked.
    switch (settings.getCompression()) {
      case LZW:
        compressionType = Compression.LZW.code;
        break;

      case DEFLATE:
      case DEFLATE_BETTER_COMPRESSION:
      case DEFLATE_BETTER_SPEED:
        compressionType = Compression.ADOBEDEFLATE.code;
        break;

      case JPEG:
        compressionType = Compression.JPEG_TechNote.code;
        if (isBilevel) {
          photometricInterpretation = 1; //BlackIsZero
        } else {
          photometricInterpretation = PhotometricInterpretation.YCbCr.code;
        }

        // JPEG output is written with 1 sample for gray types and 3 for all others, including
        // indexed and binary, so the palette is dropped and bits per sample becomes 8.
        switch (image8Bit.getType()) {
          case BufferedImage.TYPE_BYTE_GRAY:
          case BufferedImage.TYPE_USHORT_GRAY:
            samplesPerPixel = 1;
            break;

          default:
            samplesPerPixel = 3;
        }

        //JPEG data carries no palette and uses 8 bits per value
        paletteData = null;
        bitsPerSample = 8;

        break;
    }

    // The 12 directory entries are always written: width, height, bits per sample, compression,
    // photometric, strip offsets, samples per pixel, rows per strip, strip byte counts, x and y
    // resolution, and resolution unit.
    int noOfValues = 12;

    if (paletteData != null) {
      noOfValues++;
    }

    if (xmpData != null) {
      noOfValues++;
    }

    final TiffCompression compression = settings.getCompression();

    //get pixel values
    byte[] pixels = null;
    // Unpacks the pixels into tightly packed bytes, one row after another with no row padding, in
    // the sample order the directory declares: RGB, RGBA, or raw 8-bit and 16-bit samples.
    switch (image8Bit.getType()) {

      case BufferedImage.TYPE_INT_RGB:

        final int rgbHeight = image8Bit.getHeight();
        final int rgbWidth = image8Bit.getWidth();

        pixels = new byte[rgbHeight * rgbWidth * 3];

        pointer = 0;
        //get pixels as setting into 3 byte compact model
        final int[] ptemp = ((DataBufferInt) image8Bit.getRaster().getDataBuffer()).getData();

        final int max = rgbHeight * rgbWidth;
        for (int ii = 0; ii < max; ii++) {
          final int px = ptemp[ii];

          // TYPE_INT_RGB packs pixels as 0x00RRGGBB. For example, 0x00112233 becomes the bytes
          // 0x11, 0x22, 0x33.
          pixels[pointer++] = (byte) (px >> 16);
          pixels[pointer++] = (byte) (px >> 8);
          pixels[pointer++] = (byte) (px);
        }
        break;

      case BufferedImage.TYPE_INT_ARGB:
      case BufferedImage.TYPE_INT_ARGB_PRE:
        final int argbHeightWidth = image8Bit.getHeight() * image8Bit.getWidth();

        pixels = new byte[argbHeightWidth << 2]; //1 pixel needs 4xbyte

        pointer = 0;
        //get pixels as setting into 4 byte compact model (RGBA)
        final int[] pt = ((DataBufferInt) image8Bit.getRaster().getDataBuffer()).getData();

        final int maxI = image8Bit.getHeight() * image8Bit.getWidth();
        for (int ii = 0; ii < maxI; ii++) {
          final int px = pt[ii];
          // Alpha sits in the top byte and is moved to the end to give RGBA. The unsigned shift
          // keeps it as a clean 0..255 value.
          pixels[pointer++] = (byte) (px >> 16);
          pixels[pointer++] = (byte) (px >> 8);
          pixels[pointer++] = (byte) (px);
          pixels[pointer++] = (byte) (px >>> 24);
        }
        break;

      case BufferedImage.TYPE_INT_BGR:

        final int bgrHeight = image8Bit.getHeight();
        final int bgrWidth = image8Bit.getWidth();

        pixels = new byte[bgrHeight * bgrWidth * 3];

        pointer = 0;
        //switch values from bgr to rgb
        final int[] bgrInts = ((DataBufferInt) image8Bit.getRaster().getDataBuffer()).getData();

        final int maxBgr = bgrHeight * bgrWidth;
        for (int ii = 0; ii < maxBgr; ii++) {
          final int px = bgrInts[ii];
          // TYPE_INT_BGR packs pixels as 0x00BBGGRR, so the low byte is red and is written first.
          pixels[pointer++] = (byte) (px);
          pixels[pointer++] = (byte) (px >> 8);
          pixels[pointer++] = (byte) (px >> 16);
        }
        break;

      case BufferedImage.TYPE_3BYTE_BGR:

        //switch values from bgr to rgb
        final byte[] bgrBytes = ((DataBufferByte) image8Bit.getRaster().getDataBuffer()).getData();

        final int imgHeight = image8Bit.getHeight();
        final int imgWidth = image8Bit.getWidth();

        pixels = new byte[imgHeight * imgWidth * 3];

        pointer = 0;
        int startPos = 0;
        final int p1 = imgWidth * imgHeight;
        for (int ii = 0; ii < p1; ii++) {
          // Source bytes are stored B, G, R per pixel and are reversed to R, G, B. startPos moves
          // 3 bytes per pixel.
          pixels[pointer++] = bgrBytes[startPos + 2];
          pixels[pointer++] = bgrBytes[startPos + 1];
          pixels[pointer++] = bgrBytes[startPos];
          startPos += 3;
        }
        break;

      case BufferedImage.TYPE_4BYTE_ABGR:
      case BufferedImage.TYPE_4BYTE_ABGR_PRE:

        //switch values from abgr to rgba
        final byte[] abgrBytes = ((DataBufferByte) image8Bit.getRaster().getDataBuffer()).getData();

        final int mheight = image8Bit.getHeight();
        final int mwidth1 = image8Bit.getWidth();

        pixels = new byte[mheight * mwidth1 << 2];

        pointer = 0;
        startPos = 0;
        for (int ii = 0; ii < mheight; ii++) {
          for (int jj = 0; jj < mwidth1; jj++) {
            // Source bytes are A, B, G, R, so indices 3, 2, 1 give R, G, B and index 0 gives
            // alpha, which is written last.
            pixels[pointer++] = abgrBytes[startPos + 3];
            pixels[pointer++] = abgrBytes[startPos + 2];
            pixels[pointer++] = abgrBytes[startPos + 1];

            pixels[pointer++] = abgrBytes[startPos];

            startPos = startPos + 4;
          }
        }
        break;

      case BufferedImage.TYPE_BYTE_GRAY:
      case BufferedImage.TYPE_BYTE_BINARY:
      case BufferedImage.TYPE_BYTE_INDEXED:
        // The raster's own byte array is used directly with no copy. Packed binary rows are
        // already in the byte layout that TIFF expects.
        pixels = ((DataBufferByte) image8Bit.getRaster().getDataBuffer()).getData();
        break;

      case BufferedImage.TYPE_USHORT_GRAY:
        final short[] data = ((DataBufferUShort) image8Bit.getRaster().getDataBuffer()).getData();
        pixels = new byte[image8Bit.getWidth() * image8Bit.getHeight() << 1];

        pointer = 0;
        //2 bytes per pixel, high byte first
        final int end = pixels.length / 2;
        for (int ii = 0; ii < end; ii++) {
          final int px = data[ii] & 0xFFFF; //without could set top 8 bits to ffffff and make->255

          // Each 16-bit gray sample is split high byte first to match the big-endian header. For
          // example, 0xABCD becomes 0xAB, 0xCD.
          pixels[pointer++] = (byte) (px >> 8);
          pixels[pointer++] = (byte) (px);
        }
        break;

      default:

        final int heightA = image8Bit.getHeight();
        final int widthA = image8Bit.getWidth();

        pixels = new byte[heightA * widthA * 3]; //1 pixel needs 3xbyte

        pointer = 0;

        // Any other image type is drawn onto a new TYPE_INT_RGB image, then unpacked the same way
        // as the TYPE_INT_RGB case.
        final BufferedImage img_temp = new
                BufferedImage(widthA, heightA, BufferedImage.TYPE_INT_RGB);

        img_temp.createGraphics().drawImage(image8Bit, 0, 0, null);

        //get pixels as setting into 3 byte compact model
        final int[] pi = ((DataBufferInt) img_temp.getRaster().getDataBuffer()).getData();

        final int maxPi = heightA * widthA;
        for (int ii = 0; ii < maxPi; ii++) {
          final int px = pi[ii];
          pixels[pointer++] = (byte) (px >> 16);
          pixels[pointer++] = (byte) (px >> 8);
          pixels[pointer++] = (byte) (px);
        }
        break;
    }

    //compression
    byte[] compressedPixels = null;
    // The three deflate options differ only in the Deflater level passed in. Without compression
    // the unpacked buffer is written unchanged.
    switch (compression) {
      case DEFLATE:
        compressedPixels = FlateFilter.deflate(pixels, Deflater.DEFAULT_COMPRESSION);
        break;

      case DEFLATE_BETTER_COMPRESSION:
        compressedPixels = FlateFilter.deflate(pixels, Deflater.BEST_COMPRESSION);
        break;

      case DEFLATE_BETTER_SPEED:
        compressedPixels = FlateFilter.deflate(pixels, Deflater.BEST_SPEED);
        break;

      case LZW:
        // The whole pixel buffer is encoded at once, because the image is written as one strip.
        final LzwFilter comp = new LzwFilter(new ExtendedPixelParams(), image8Bit.getWidth(), image8Bit.getHeight());
        compressedPixels = comp.encode(pixels);
        break;

      case JPEG:
        //convert to jpeg
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // The wrapped image, not the unpacked pixel buffer, is sent to this writer, and the JPEG
        // stream it writes to memory becomes the strip data.
        final JpegDecoder jpegDecoder = new JpegDecoder();

        jpegDecoder.write(image8Bit, baos);

        compressedPixels = baos.toByteArray();
        break;

      default:
        compressedPixels = pixels;
    }

    //write out

    //write hdr info - number of bytes = 10
    //then add the 12 bytes for each value then 4 bytes of 0 to indicate nothing else follows
    int dataStart = 10 + (noOfValues * 12) + 4;

    /**add fields for x,y resolution**/
    int xRes = dataStart;
    // After the directory, multi-sample images first get an array of BitsPerSample shorts, 2 bytes
    // each. For example, with 12 entries and RGB: dataStart = 10 + 144 + 4 = 158, xRes = 164, yRes
    // = 172.
    if (samplesPerPixel > 1) {
      xRes = xRes + samplesPerPixel * 2;
    }

    // Each resolution value is a rational of two 4-byte ints, so yRes starts 8 bytes after xRes.
    int yRes = xRes + 8;

    //xmp data
    int xmpDataStart = yRes + 8;
    // Pixel data follows the y resolution, then moves past any XMP bytes and palette. For example,
    // with a 256-entry palette: dataStart = 170, xRes = 170, yRes = 178, lookupStart = 186, and
    // strips start at 186 + 1536 = 1722.
    int stripPixelDataStart = yRes + 8;

    //set xmp data
    if (xmpData != null) {
      stripPixelDataStart = xmpDataStart + xmpData.length;
    }

    //lookup table data - placed before pixel data
    int lookupStart = stripPixelDataStart;
    if (paletteData != null) {
      stripPixelDataStart = stripPixelDataStart + paletteData.length;
    }

    //number of values in tif tree
    writeShort(out, true, noOfValues);

    // writeShortEntryAlt writes the same 12 bytes as writeShortEntry, so width and height are
    // stored as SHORT values.
    writeShortEntryAlt(out, true, TiffTag.ImageWidth.tagId, width);
    writeShortEntryAlt(out, true, TiffTag.ImageHeight.tagId, height);

    writeShort(out, true, TiffTag.BitsPerSample.tagId);  //tag
    writeShort(out, true, 3);  //type

    //number of values - one per sample
    if (samplesPerPixel == 1) {
      // A single sample fits in the 4-byte value field, so no offset is used.
      writeInt(out, true, 1);

      writeShort(out, true, bitsPerSample);
      writeShort(out, true, 0);  //next 2 bytes of zeroes
    } else {
      // Several 16-bit counts do not fit in 4 bytes, so the field holds an offset to the array
      // written right after the directory.
      writeInt(out, true, samplesPerPixel);
      //and location - which is dataStart
      writeInt(out, true, dataStart);
    }

    //type of compression
    writeShortEntry(out, true, TiffTag.Compression.tagId, compressionType);

    //type of color space
    writeShortEntry(out, true, TiffTag.PhotometricInterpolation.tagId, photometricInterpretation);

    //location of pixel data
    writeLongEntry(out, true, TiffTag.StripOffsets.tagId, stripPixelDataStart);

    //number of samples per pixel
    writeShortEntry(out, true, TiffTag.SamplesPerPixel.tagId, samplesPerPixel);

    //rows per strip
    writeLongEntry(out, true, TiffTag.RowsPerStrip.tagId, height);

    //number of bytes per strip
    writeLongEntry(out, true, TiffTag.StripByteCounts.tagId, compressedPixels.length);

    // Both entries hold offsets to the rational values written after the directory, not the values
    // themselves.
    writeRationalEntry(out, true, TiffTag.Xresolution.tagId, xRes);
    writeRationalEntry(out, true, TiffTag.Yresolution.tagId, yRes);

    // Also chooses which rational values are written after the directory.
    final ResolutionUnit unit = settings.getResolutionUnit();

    //resolution unit
    writeShortEntry(out, true, TiffTag.ResolutionUnit.tagId, unit.code);


    //xmp data
    if (xmpData != null) {
      // Type 1 is BYTE, so the count is the XMP length in bytes, and the value field is its
      // offset.
      writeShort(out, true, TiffTag.XMP.tagId);
      writeShort(out, true, 1);  //type

      writeInt(out, true, xmpData.length);
      writeInt(out, true, xmpDataStart);
    }

    //add lookup if present
    if (paletteData != null) {

      writeShort(out, true, TiffTag.ColorMap.tagId);
      writeShort(out, true, 3);  //type

      // The count is in 16-bit SHORTs, one per red, green and blue entry, which equals
      // paletteData.length / 2.
      writeInt(out, true, paletteSize(image8Bit) * 3);

      //entry 1
      writeInt(out, true, lookupStart);

    }

    //link to next directory
    writeInt(out, true, 0);

    // This array must come first after the directory, because its offset is dataStart.
    if (samplesPerPixel > 1) {
      //write out bits per sample for each sample
      for (int i = 0; i < samplesPerPixel; i++) {
        writeShort(out, true, bitsPerSample);
      }
    }

    /**
     * x and y resolution as rationals (value / 1)
     */
    if (unit != ResolutionUnit.NONE) {
      // Each resolution is written as dpi / 1.
      writeInt(out, true, settings.getDpiX());  //x resolution
      writeInt(out, true, 1);

      writeInt(out, true, settings.getDpiY());  //y resolution
      writeInt(out, true, 1);
    } else {
      // Without a resolution unit, both rationals are 1 / 1 so the offsets still point at valid
      // data.
      writeInt(out, true, 1);  //number of pixels per resolutionunit in X direction
      writeInt(out, true, 1);
      writeInt(out, true, 1);
      writeInt(out, true, 1);
    }

    if (xmpData != null) {
      out.write(xmpData);
    }

    //add lookup table
    if (paletteData != null) {
      // Written just before the pixels, at lookupStart, matching the order used when the offsets
      // were computed.
      out.write(paletteData);
    }

    //write data

    out.write(compressedPixels);

    //pad end of data with zeros

    writePadding(out, compressedPixels.length);

  }

  /**
   * Appends length % 8 zero bytes after the strip. For example, a 13-byte strip gets 5 zeros.
   * StripByteCounts is not changed.
   */
  private static void writePadding(OutputStream out, final int length)
          throws IOException {

    final int filler = (length % 8);

    for (int jj = 0; jj < filler; jj++) {
      out.write(0);
    }
  }

  /**
   * Gives 2 to the power of the color model's pixel size for indexed and binary images, and 0 for
   * any other type. For example, 8 bits gives 256 and 1 bit gives 2.
   */
  private static int paletteSize(final BufferedImage image8Bit) {

    int paletteSize;
    switch (image8Bit.getType()) {
      case BufferedImage.TYPE_BYTE_BINARY:
      case BufferedImage.TYPE_BYTE_INDEXED:
        paletteSize = (int) Math.pow(2,
                ((IndexColorModel) image8Bit.getColorModel()).getPixelSize());

        break;

      default:
        paletteSize = 0;
    }
    return paletteSize;
  }

  /**
   * Writes one 12-byte directory entry: tag, type 4 (LONG), count 1 and the 32-bit value stored
   * inline.
   */
  private static void writeLongEntry(OutputStream fos, boolean useMotorolaByteOrdering, int method, int value)
          throws IOException {

    //method
    writeShort(fos, useMotorolaByteOrdering, method);

    writeShort(fos, useMotorolaByteOrdering, 4);  //type

    writeInt(fos, useMotorolaByteOrdering, 1);  //how many values

    //store value
    writeInt(fos, useMotorolaByteOrdering, value);

  }

  /**
   * Writes a type 3 (SHORT) entry with count 1. The 16-bit value fills the first half of the
   * 4-byte field and is padded with zeros.
   */
  private static void writeShortEntry(OutputStream fos, boolean useMotorolaByteOrdering, int method, int value)
          throws IOException {

    //method
    writeShort(fos, useMotorolaByteOrdering, method);

    writeShort(fos, useMotorolaByteOrdering, 3);  //type

    writeInt(fos, useMotorolaByteOrdering, 1);  //how many values

    //store value
    writeShort(fos, useMotorolaByteOrdering, value);
    writeShort(fos, useMotorolaByteOrdering, 0);  //next 2 bytes of zeroes

  }

  /**
   * Writes exactly the same bytes as writeShortEntry.
   */
  private static void writeShortEntryAlt(OutputStream fos, boolean useMotorolaByteOrdering, int method, int value)
          throws IOException {

    //method
    writeShort(fos, useMotorolaByteOrdering, method);

    writeShort(fos, useMotorolaByteOrdering, 3);  //type

    writeInt(fos, useMotorolaByteOrdering, 1);  //how many values

    //store value
    writeShort(fos, useMotorolaByteOrdering, value);
    writeShort(fos, useMotorolaByteOrdering, 0);  //next 2 bytes of zeroes

  }

  /**
   * Writes a type 5 (RATIONAL) entry. A rational needs 8 bytes and does not fit inline, so value
   * must be the file offset of the numerator and denominator.
   */
  private static void writeRationalEntry(OutputStream fos, boolean useMotorolaByteOrdering, int method, int value)
          throws IOException {

    //method
    writeShort(fos, useMotorolaByteOrdering, method);

    writeShort(fos, useMotorolaByteOrdering, 5);  //type

    writeInt(fos, useMotorolaByteOrdering, 1);  //how many values

    //location of value
    writeInt(fos, useMotorolaByteOrdering, value);

  }

  /**
   * OutputStream.write(int) keeps only the low 8 bits, so value >> 8 gives the high byte of a
   * 16-bit value. Every call in this class passes true, matching the "MM" header.
   */
  private static void writeShort(final OutputStream fos, final boolean useMotorolaByteOrdering, final int value)
          throws IOException {
    if (useMotorolaByteOrdering) {
      fos.write(value >> 8);
      fos.write(value & 0xFF);
    } else {
      fos.write(value & 0xFF);
      fos.write(value >> 8);
    }
  }

  /**
   * Writes four bytes, most significant first when the flag is true. Each write keeps only the low
   * 8 bits of the shifted value, so no mask is needed on the upper bytes.
   */
  private static void writeInt(final OutputStream fos, final boolean useMotorolaByteOrdering, final int value)
          throws IOException {
    if (useMotorolaByteOrdering) {
      fos.write(value >>> 24);
      fos.write(value >> (16));
      fos.write(value >> (8));
      fos.write(value & 0xFF);
    } else {

      fos.write(value & 0xFF);
      fos.write(value >> 8);
      fos.write(value >> (16));
      fos.write(value >> 24);
    }
  }

}
