package app.color.palette;

import app.image.AbstractImageWriter;
import app.image.Encoder;
import app.image.format.option.EncoderParams;
import image.decode.ByteStore;
import app.jpeg2000.block.BlockEncoder;
import app.jpeg2000.block.CodeBlock;
import app.jpeg2000.block.Subband;
import app.jpeg2000.block.TileBand;
import app.image.codec.jpeg2000.option.FileFormat;
import org.jpedal.decode.BitWriter;
import org.jpedal.decode.BoundsData;
import org.jpedal.decode.ObjectReader;
import org.jpedal.image.codec.tiles.ImageGrid;
import org.jpedal.image.color.ImageComponent;
import org.jpedal.p.wavelet.WaveletTree;
import org.jpedal.r.Jpeg2000Options;
import org.jpedal.util.Tile;
import org.jpedal.util.TileComponent;
import org.jpedal.util.TileGrid;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;

/**
 * Writer implementation for images.
 * <p>
 * The image is written as a JPEG 2000 codestream with a single tile, optionally wrapped in a JP2
 * file header when the options ask for the JP2 format.
 * </p>
 */
public final class JpegWriter extends AbstractImageWriter implements Encoder {
	/** Encoding options. */
	private Jpeg2000Options options = new Jpeg2000Options();

	/**
	 * Constructs a new <code>JpegWriter</code> with the given compression options. When no
	 * options are given the default options are used.
	 * 
	 * @param params
	 *            The compression options for the file.
	 */
	public JpegWriter(EncoderParams params) {
		// Any non-null params must be a Jpeg2000Options, or this cast throws ClassCastException; null keeps the
		// default Jpeg2000Options.
		if (params != null)
			this.options = (Jpeg2000Options) params;
	}

	/**
	 * Constructs a new <code>JpegWriter</code> with the default compression options.
	 */
	public JpegWriter() {
	}

	/**
	 * Compresses the specified image and writes it to the given stream.
	 * <p>
	 * For the JP2 format the signature, file type and header boxes are written first. The
	 * codestream then consists of the SOC marker, the SIZ, COD and QCD marker segments, a single
	 * tile-part (SOT and SOD) holding the coded data of all components and the EOC marker.
	 * </p>
	 * 
	 * @param image
	 *            The source BufferedImage which has to be compressed.
	 * @param output
	 *            The stream to write the compressed file to.
	 */
	@Override
	public final void write(BufferedImage image, OutputStream output) throws IOException {

		// Images of custom type are first redrawn into a plain RGB image.
		BufferedImage jpegImage = image;
		// Only TYPE_CUSTOM images are redrawn; every other type is encoded straight from the
		// source image.
		if (image.getType() == BufferedImage.TYPE_CUSTOM) {
			jpegImage = new BufferedImage(jpegImage.getWidth(),
					jpegImage.getHeight(), BufferedImage.TYPE_INT_RGB);
			jpegImage.getGraphics().drawImage(image, 0, 0, null);
		}

		/**
		 * Create the codec state for the image: image grid, coding parameters and quantization
		 * table.
		 */

		ObjectReader jpegCodec = createReader(jpegImage, options.getQuality());

		/**
		 * Check the file format to see if the file being written is a JP2 file or not.
		 */

		boolean isJp2 = options.getFormat() == FileFormat.JP2;

		/**
		 * If the format is JP2, write the signature box, the file type box, the header box with
		 * the image header and the start of the contiguous codestream box.
		 */

		if (isJp2) {

			int imageWidth = jpegCodec.grid.x1;
			int imageHeight = jpegCodec.grid.y1;

			// JP2 Signature Box =
			// [Length=12] [Type='jP\040\040'] [Content=0x0D0A870A].
			output.write(intToBytes(12));
			output.write(intToBytes(1783636000));
			output.write(intToBytes(218793738));

			// File Type Box = [Length=20] [Type='ftyp']
			// [Brand='jp2\040'] [MinVer=0] [Compatibility=0]
			output.write(intToBytes(20));
			output.write(intToBytes(1718909296));
			output.write(intToBytes(1785737760));
			output.write(intToBytes(0));
			output.write(intToBytes(0));

			// JP2 Header Box = [Length=30] [Type='jp2h']
			// containing the Image Header Box = [Length=22] [Type='ihdr']
			output.write(intToBytes(30));
			// The 30 written above is this box's 8-byte header plus the whole ihdr box; ihdr's 22
			// is 8 header bytes plus 14 content bytes (4 + 4 + 2 + 1 + 1 + 1 + 1), so adding or
			// dropping an ihdr field means changing both lengths.
			output.write(intToBytes(1785737832));
			output.write(intToBytes(22));
			output.write(intToBytes(1768449138));

			output.write(intToBytes(imageHeight)); // Height
			output.write(intToBytes(imageWidth)); // Width
			output.write(0); // Number of components, high byte
			// The high byte can stay 0 because createReader only ever sets 1 or 3 components.
			output.write(jpegCodec.grid.numComponents); // Number of components, low byte

			output.write(7); // Bits per component - 1

			output.write(7); // Compression type
			output.write(0); // UnkC
			output.write(0); // IPR

			// Contiguous Codestream Box = [Length=0] [Type='jp2c']
			output.write(intToBytes(0));
			// A box length of 0 means the box runs to the end of the file, so nothing may follow
			// the codestream and no length has to be patched in afterwards.
			output.write(intToBytes(1785737827));
		}

		// Start of Codestream Marker = [type = 0xFF4F]
		output.write(255);
		// SOC must be the first codestream bytes and SIZ must follow right after it; COD and QCD
		// then complete the main header before the first SOT.
		output.write(79);

		// Image and tile size marker segment
		output.write(frameHeaderBytes(jpegCodec.grid));

		/**
		 * Write coding style information along with quantization tables for the compressed
		 * stream.
		 */

		// Coding Style Marker = [type = 0xFF52] [Length = 12]
		// [Scod] [SGcod, 4 bytes] [SPcod, 5 bytes]
		BoundsData cp = jpegCodec.bounds;
		// 14 bytes are the 2 marker bytes plus Lcod 12, which counts itself: 2 + 1 (Scod) + 4
		// (SGcod) + 5 (SPcod).
		byte[] b = new byte[14];
		ByteStore codeWriter = new ByteStore(b);
		codeWriter.writeShort(65362);
		codeWriter.writeShort(12);
		// Scod 0 declares no explicit precinct sizes, which matches the precinct exponents of 15
		// that buildSubbands passes to setupPrecincts.
		codeWriter.writeByte(0); // Scod
		// Progression 4 is CPRL; with one layer and one precinct per level that is the
		// component-outer, resolution-inner order writeScanData emits packets in.
		codeWriter.writeByte(4); // Progression order
		codeWriter.writeShort(cp.depth); // Number of layers
		codeWriter.writeByte(cp.transform); // Multiple component transform
		codeWriter.writeByte(cp.maxLevel); // Decomposition levels
		// Code-block exponents are written minus 2: cp.blockWidth = cp.blockHeight = 6 from createReader gives 64 x
		// 64 blocks and writes 4.
		codeWriter.writeByte(cp.blockWidth - 2);
		codeWriter.writeByte(cp.blockHeight - 2);
		codeWriter.writeByte(0); // Code-block style
		codeWriter.writeByte(cp.wavelet); // Wavelet transform
		output.write(b);

		// Quantization Table Marker
		byte[] quantBytes = quantTableBytes(jpegCodec.colorSpace, jpegCodec.bounds);
		output.write(quantBytes);

		// Start Of Tile MarkerSegment = [type = 0xFF90] [Length =
		// 10] [Isot = 0x0000]
		// [Psot = 0x00000000] [TPsot = 0x00] [TNsot = 0x01]
		b = new byte[12];
		ByteStore tileWriter = new ByteStore(b);
		tileWriter.writeShort(65424);
		tileWriter.writeShort(10);
		tileWriter.writeShort(0);
		// Psot 0 leaves the tile-part length open, so this tile-part runs to the EOC marker and no
		// length has to be patched in after the data.
		tileWriter.writeInt(0);
		tileWriter.writeByte(0);
		// TNsot 1: the image is one tile with one tile-part, as SIZ declares with the tile size
		// equal to the image size.
		tileWriter.writeByte(1);
		output.write(b);

		// Start Of Data Marker = [type = 0xFF93]
		b = new byte[2];
		ByteStore dataWriter = new ByteStore(b);
		dataWriter.writeShort(65427);
		output.write(b);

		OutputStream os = output;
		ObjectReader codec = jpegCodec;
		BufferedImage image2 = jpegImage;

		int levels = codec.bounds.maxLevel;
		int numComps = codec.grid.numComponents;

		// buildSubbands and the statement after it both read codec.objectCache.get(0), so codec.objectCache must hold
		// an entry once this call returns.
		codec.buildTiles();

		buildSubbands(codec);

		Tile pageLayer = (Tile) codec.objectCache.get(0);

		// One int per pixel of the image actually encoded, which after a TYPE_CUSTOM redraw is the
		// copy, not the argument.
		int[] pixelData = new int[image2.getWidth() * image2.getHeight()];
		ObjectReader.toArgb(image2, pixelData);

		writeScanData(pixelData, codec, pageLayer, levels, numComps, os);

		codec.objectCache.clear();

		/**
		 * Writes the end of codestream marker to signify the end of the compression stream.
		 */

		// End of Codestream Marker = [type = 0xFFD9]
		b = new byte[2];
		ByteStore endWriter = new ByteStore(b);
		endWriter.writeShort(65497);
		output.write(b);
	}

	/**
	 * Converts integer to byte array
	 * 
	 * @param val
	 *            Integer value to be converted.
	 * @return byte array with converted byte values.
	 */
	private static byte[] intToBytes(int val) {

		// Big-endian, most significant byte first, as JPEG 2000 and JP2 require: 12 becomes {0, 0,
		// 0, 12}.
		byte[] intToBytes = new byte[4];
		intToBytes[0] = (byte) (val >>> 24);
		intToBytes[1] = (byte) (val >>> 16);
		intToBytes[2] = (byte) (val >>> 8);
		intToBytes[3] = (byte) val;

		return intToBytes;
	}

	/**
	 * Creates the codec state for the source image and sets its image grid, coding parameters and
	 * quantization table.
	 * <p>
	 * The image grid holds the size, the single tile size and the component information. The
	 * coding parameters hold the layer count, the colour transform, the number of decomposition
	 * levels, the code-block size and whether the reversible transform is used.
	 * </p>
	 *
	 * @param image
	 *            Source BufferedImage
	 * @param quality
	 *            quality from 0 to 100; 100 selects reversible (lossless) coding.
	 */
	private static ObjectReader createReader(BufferedImage image, int quality) {

		ObjectReader obj = new ObjectReader();

		// Set image grid
		ImageGrid nativeGrid = new ImageGrid();

		// Set component count
		nativeGrid.numComponents = 3;
		// Any colour model with 3 or more components, alpha included, is coded as 3 components;
		// anything with fewer becomes 1.
		if (image.getColorModel().getNumComponents() < 3) {
			nativeGrid.numComponents = 1;
		}

		// Set width and height
		nativeGrid.x1 = image.getWidth();
		nativeGrid.y1 = image.getHeight();

		// Set tile size
		nativeGrid.tileWidth = image.getWidth();
		// Tile size equals image size, so the image is a single tile, matching the one SOT written
		// in write.
		nativeGrid.tileHeight = image.getHeight();

		// Set component info
		nativeGrid.subsampling = new int[nativeGrid.numComponents][3];

		for (int i = 0; i < nativeGrid.numComponents; i++) {
			// Bit depth - 1
			nativeGrid.subsampling[i][0] = 7;

			// Horizontal sample separation
			nativeGrid.subsampling[i][1] = 1;

			// Vertical sample separation
			nativeGrid.subsampling[i][2] = 1;
		}

		obj.grid = nativeGrid;

		// Set coding parameters

		BoundsData cp = new BoundsData();
		cp.depth = 1;
		cp.transform = nativeGrid.numComponents == 3 ? 1 : 0;
		// cp.maxLevel starts at 1 unless a side is under 2 pixels, then gains one per halving while both
		// sides stay above 8, capped at 30. Example: 100 x 60 goes to 50 x 30, 25 x 15 and 12 x 7,
		// ending with cp.maxLevel = 4; 1 x 100 keeps 0.
		cp.maxLevel = image.getWidth() < 2 || image.getHeight() < 2 ? 0 : 1;
		int w = image.getWidth(), h = image.getHeight();
		while ((w > 8) && (h > 8) && (cp.maxLevel < 30)) {

			// Calculate new width and height
			w >>= 1;
			h >>= 1;

			// increase levels by 1
			cp.maxLevel++;
		}
		cp.blockWidth = 6;
		cp.blockHeight = 6;
		// Only quality 100 selects the reversible path; every other value, out-of-range ones
		// included, is irreversible.
		cp.wavelet = quality == 100 ? 1 : 0;
		obj.bounds = cp;

		// Set quantization table: exponents for every subband and, for irreversible coding,
		// mantissas derived from the quality.
		ImageComponent qt = new ImageComponent();
		qt.perSubband = true;
		// qt.guardBits lands in bits 5-7 of Sqcd in quantTableBytes, so it must stay below 8.
		qt.guardBits = 2;
		qt.style = 0;
		// One entry per subband, the LL band plus HL, LH and HH for each level: cp.maxLevel = 4 gives 13
		// entries.
		qt.exponents = new int[3 * cp.maxLevel + 1];
		qt.mantissas = new int[3 * cp.maxLevel + 1];
		int resolutionLevels = cp.maxLevel;

		if (cp.wavelet == 0) {

			// Irreversible: assign exponent values
			int start = 8;
			int q = 0;

			// Only r == 0 raises start, so the LL band gets exponent 8 and every other subband
			// gets 9.
			for (int r = 0; r <= resolutionLevels; r++) {
				qt.exponents[q++] = start;
				if (r == 0) {
					start = start + 1;
				} else {
					qt.exponents[q++] = start;
					qt.exponents[q++] = start;
				}
			}

			// Same mantissa for every subband

			int k = 0;
			// Quality 75 gives 500 and quality 0 gives 2000; quantTableBytes ORs this into the low
			// 11 bits, so for 0..100 it never reaches the exponent bits.
			int qMantissa = (100 - quality) * 20;

			qt.mantissas[k] = qMantissa;

			// e_3[0] is the LL mantissa; each level fills the next three slots, the last ending at
			// index 3 * cp.maxLevel.
			for (int r = 0; r < resolutionLevels; r++) {
				qt.mantissas[k + 1] = qMantissa;
				qt.mantissas[k + 2] = qMantissa;
				qt.mantissas[k + 3] = qMantissa;
				k = k + 3;
			}
		} else {

			// Reversible: exponents only

			int k = 0;

			// Assigning exponent values according to resolution levels.
			for (int r = 0; r <= resolutionLevels; r++) {

				// Reversible entries are 8 for LL, then 9, 9, 10 for HL, LH and HH of each level;
				// e_3 stays all zero.
				if (r == 0) {

					qt.exponents[k++] = 8;

				} else {

					qt.exponents[k++] = 9;
					qt.exponents[k++] = 9;
					qt.exponents[k++] = 10;

				}

			}

		}

		obj.colorSpace = qt;

		return obj;
	}

	/**
	 * Builds the image and tile size (SIZ) marker segment from the image grid.
	 * 
	 * @param decp
	 *            Image grid from which required parameters are read from.
	 * @return byte array containing the marker segment.
	 */
	private static byte[] frameHeaderBytes(final ImageGrid decp) {
		// Lsiz counts itself and the fixed fields (38 bytes) plus 3 bytes per component: 47 for
		// three components, 41 for one.
		int len = 38 + 3 * decp.numComponents; // Lsiz
		byte[] b = new byte[len + 2]; // Lsiz does not count the 2 marker bytes
		ByteStore frameWriter = new ByteStore(b);

		// SIZ marker = [type = 0xFF51]
		frameWriter.writeShort(65361);

		frameWriter.writeShort(len); // Lsiz

		frameWriter.writeShort(0); // Rsiz
		frameWriter.writeInt(decp.x1); // reference grid width
		frameWriter.writeInt(decp.y1); // reference grid height
		frameWriter.writeInt(0); // horizontal offset from the origin of the
															// reference grid to the left side of the image
															// area
		frameWriter.writeInt(0); // vertical offset
		frameWriter.writeInt(decp.tileWidth); // Tile width and horizontal
		frameWriter.writeInt(decp.tileHeight); // and vertical size wrt
																			// reference grid
		frameWriter.writeInt(0); // horizontal offset from origin of
															// reference grid to left side of the first tile
		frameWriter.writeInt(0); // vertical offset to the top side
		// Csiz must match the number of component entries written below and the 3 bytes each that
		// Lsiz counts.
		frameWriter.writeShort(decp.numComponents);
		for (int i = 0; i < decp.numComponents; i++) {
			// Ssiz = Component's size and sign
			// bit 7 - 1 if signed ; rest holds (depth -1)
			frameWriter.writeByte(decp.subsampling[i][0]);

			// XRsiz = horizontal separation of sample of ith component wrt
			// reference grid

			frameWriter.writeByte(1);

			// YRsiz = vertical separation of samples of the ith component
			// wrt the reference grid
			frameWriter.writeByte(1);
		}
		return b;
	}

	/**
	 * Builds the QCD marker segment. Irreversible coding writes one 16-bit entry per subband
	 * (exponent over an 11-bit mantissa) with style 2; reversible coding writes one byte per
	 * subband with style 0. Both lengths assume qt.exponents holds exactly 3 * cp.maxLevel + 1 entries.
	 */
	private static byte[] quantTableBytes(final ImageComponent qt, final BoundsData cp) {
		// Differs between reversible and irreversible formats

		if (cp.wavelet == 0) {
			// 2 (Lqcd) + 1 (Sqcd) + 2 bytes for each of the 3 * cp.maxLevel + 1 subbands: cp.maxLevel = 4 gives
			// 29.
			int lQCD = 5 + 6 * cp.maxLevel;
			byte[] b = new byte[lQCD + 2];
			ByteStore quantWriter = new ByteStore(b);

			// Marker QCD = [type = 0xFF5C] [Lqcd]
			// Sqcd = (guard bits << 5) | quantization style
			// SPqcd = {exponent << 11} OR mantissa
			quantWriter.writeShort(65372);

			quantWriter.writeShort(lQCD);
			// bits 5-7 guard bits
			// bits 0-4 quantization style 2
			quantWriter.writeByte(qt.guardBits << 5 | 2);

			for (int i = 0; i < qt.exponents.length; i++) {
				// Exponent 9 with mantissa 500 gives (9 << 11) | 500 = 18932.
				int val = qt.exponents[i] << 11;
				val |= qt.mantissas[i];
				quantWriter.writeShort(val);
			}
			return b;
		} else {
			// 2 (Lqcd) + 1 (Sqcd) + 1 byte for each of the 3 * cp.maxLevel + 1 subbands: cp.maxLevel = 4 gives
			// 16.
			int lQCD = 4 + 3 * cp.maxLevel;
			byte[] b = new byte[lQCD + 2];
			ByteStore quantWriter = new ByteStore(b);

			// Marker QCD = [type = 0xFF5C] [Lqcd]
			// Sqcd = (guard bits << 5) | quantization style
			// SPqcd = {exponent << 3}
			quantWriter.writeShort(65372);

			quantWriter.writeShort(lQCD);
			// bits 5-7 guard bits
			// bits 0-4 quantization style (0) are zero
			quantWriter.writeByte(qt.guardBits << 5);

			// The exponent fills the top 5 bits and the low 3 stay zero: exponent 10 is written as
			// 80.
			for (int i = 0; i < qt.exponents.length; i++)
				quantWriter.writeByte(qt.exponents[i] << 3);

			return b;
		}
	}

	/**
	 * Extracts one component from the packed pixel data into a float array, shifting the samples
	 * to be centred around zero. For three-component images the reversible or irreversible colour
	 * transform is applied.
	 *
	 * @param data
	 *            Packed pixel values of the source image.
	 * @param out
	 *            Receives the transformed samples of the component.
	 * @param reversible
	 *            if true the reversible colour transform is used, otherwise the irreversible
	 *            one.
	 * @param precision
	 *            The shift applied to the samples is 1 << precision.
	 * @param componentCount
	 *            Number of components in the source image.
	 * @param comp
	 *            Index of component that is being transformed (0, 1, or 2 for 3 components).
 	 */
  private static void transformComponent(int[] data, float[] out, boolean reversible, int precision, int componentCount, int comp) {

    // out must be at least data.length long; every branch writes exactly one value per pixel.
    if (componentCount == 3) { // If image has 3 components

      if (reversible) {

        int reversibleComp = comp;
        int reversiblePrecision = precision;
        float[] reversibleOut = out;
        int[] reversibleData = data;
        int reversibleLength = data.length;

        // With precision 7, as writeScanData passes for 8-bit samples, the offset is 128 and
        // samples move from 0..255 to -128..127.
        int reverseOffset = 1 << reversiblePrecision;
        for (int i = 0; i < reversibleLength; i++) {

          int argb = reversibleData[i];
          int r = (argb) & 0xFF;
          int g = (argb >> 8) & 0xFF;
          int b = (argb >> 16) & 0xFF;

          r = r - reverseOffset;
          g = g - reverseOffset;
          b = b - reverseOffset;

          switch (reversibleComp) {
            case 0: // Y Color
              reversibleOut[i] = Math.floorDiv(r + 2 * g + b, 4);
              break;

            case 1: // U Color
              // The level shift cancels in both differences, so U and V span -255..255 whatever
              // the offset.
              reversibleOut[i] = b - g;
              break;

            case 2: // V Color
            default:
              reversibleOut[i] = r - g;
              break;
          }
        }
      } else {
        int irreversibleComp = comp;
        int irreversiblePrecision = precision;
        float[] irreversibleOut = out;
        int[] irreversibleData = data;
        int irreversibleLength = data.length;

        // Precision 7 gives the same offset of 128 as the reversible branch.
        int offset = 1 << irreversiblePrecision;
        for (int i = 0; i < irreversibleLength; i++) {
          int argb = irreversibleData[i];
          int r = (argb) & 0xFF;
          int g = (argb >> 8) & 0xFF;
          int b = (argb >> 16) & 0xFF;

          r = r - offset;
          g = g - offset;
          b = b - offset;

          switch (irreversibleComp) {
            case 0: // Y Color
              // The Y row sums to 1 and the U and V rows to 0 (U within 0.00001), so a grey pixel
              // with r = g = b = 128 maps to about 0 in all three components.
              irreversibleOut[i] = 0.299f * r + 0.587f * g + 0.114f * b;
              break;

            case 1: // U Color
              irreversibleOut[i] = -0.16875f * r - 0.33126f * g + 0.5f * b;
              break;

            case 2:// V Color
            default:
              irreversibleOut[i] = 0.5f * r - 0.41869f * g - 0.08131f * b;
              break;
          }
        }
      }

    }

    else {
      // Single component: level shift only

      int off = 1 << precision;
      int length = data.length;
      for (int i = 0; i < length; i++)
        out[i] = data[i] - off;
    }
  }

	/**
	 * Encodes every component of the image and writes the coded data to the stream.
	 * <p>
	 * Each component is colour transformed, decomposed by the wavelet transform and quantized.
	 * The subband coefficients are handed to the tile bands, then for every resolution level the
	 * code-blocks are encoded and the packet header and body are written.
	 * </p>
	 * 
	 * @param data
	 *            Packed pixel values of the image.
	 * @param codec
	 *            Codec state holding the image grid, coding parameters and quantization table.
	 * @param pageLayer
	 *            Layer holding the component rows with their tiles.
	 * @param levels
	 *            Number of decomposition levels.
	 * @param numComps4Tile
	 *            The number of components for the tile.
	 * @param fos
	 *            The output stream written to.
	 */
	private static void writeScanData(int[] data, ObjectReader codec, Tile pageLayer, int levels,
			int numComps4Tile, OutputStream fos) throws IOException {

		// Component image data storage
		int w = codec.grid.x1;
		int h = codec.grid.y1;
		boolean reversible = codec.bounds.wavelet == 1 ? true : false;
		// One buffer serves every component; transformComponent rewrites all w * h entries for
		// each one.
		float[] compData = new float[w * h];
		// Taken from component 0 only; createReader gives every component the same 7.
		int precision = codec.grid.subsampling[0][0];

		for (int c = 0; c < numComps4Tile; c++) {
			TileComponent row = (TileComponent) pageLayer.components.get(c);
			row.samples = compData;

			// 1. Transform the component samples.
			JpegWriter.transformComponent(data, compData, reversible, precision, numComps4Tile, c);

			// 2. Decompose by wavelet transform. Returns a list of subbands
			// for the component.
			List subbands = AbstractImageWriter.decodeSubbands(row.samples, w, h, levels, reversible);

			// 3. Quantize the subbands and hand them to the tile bands
			JpegWriter.applyQuantization(subbands, codec.colorSpace, reversible);
			// Subbands are paired with tile bands by position, so decompose must return them in
			// the order buildSubbands created the bands (LL, then HL, LH, HH per level) and at
			// least as many, or get(numBands) throws.
			int numBands = 0;

			Iterator tileIter = row.entries.iterator();
			while (tileIter.hasNext()) {
				TileGrid te = (TileGrid) tileIter.next();
				for (Iterator iter = te.bands.iterator(); iter.hasNext();) {
					TileBand tileBand = (TileBand) iter.next();
					Subband tempSB = (Subband) subbands.get(numBands);
					tileBand.stepSizes = tempSB.coefficients;
					tileBand.precision = tempSB.numBlocks;
					numBands++;
				}
			}

			subbands.clear();
			row.samples = null;

			// Packets go out component by component, each from p = 0, the LL band, upward; row.entries
			// must hold levels + 1 tiles in that order.
			for (int p = 0; p <= levels; p++) {

				// 4. Encode each resolution level
				TileGrid tile = (TileGrid) row.entries.get(p);

				BitWriter aBitWriter = new BitWriter();
				// A leading 1 marks the packet as non-empty, so the header then describes every
				// code-block of this level.
				aBitWriter.writeBit(1);
				ByteStore streamOne = new ByteStore();

				for (Iterator rows = tile.bands.iterator(); rows.hasNext();) {
					TileBand sub = (TileBand) rows.next();
					for (Iterator bc = sub.blocks.iterator(); bc.hasNext();) {

						CodeBlock block = (CodeBlock) bc.next();
						BlockEncoder encoder = new BlockEncoder(codec, sub, block);
						encoder.encode();
					}
					// after completing each block grid, write the grid to
					// the bitwriter
					JpegWriter.encodeSubband(sub, aBitWriter, streamOne);
					// Once its header bits and body bytes are produced, nothing in this method
					// reads a band's blocks or coefficients again.
					sub.blocks.clear();
					sub.stepSizes = null;
				}

				aBitWriter.flush();
				// The header must come before the body, since the code-block lengths in it are
				// what split the bytes collected in streamOne.
				fos.write(aBitWriter.buffer, 0, aBitWriter.length);

				fos.write(streamOne.data, 0, streamOne.size);
				tile.bands.clear();

			}
			row.entries.clear();

		}
		codec.objectCache.clear();
	}

	/**
	 * Creates the tiles of every resolution level for each component row of the page layer and
	 * adds the subbands to them: the LL band for level 0, the HL, LH and HH bands for the other
	 * levels.
	 *
	 * @param codec
	 *            Codec state whose page layer is filled.
	 */
	private static void buildSubbands(ObjectReader codec) {

		Tile pl = (Tile) codec.objectCache.get(0);
		pl.quantization = codec.colorSpace;
		pl.header = codec.bounds;

		int levels = pl.header.maxLevel;
		int cbw0 = pl.header.blockWidth;
		int cbh0 = pl.header.blockHeight;
		int cbw = cbw0;
		int cbh = cbh0;
		Iterator rows = pl.components.iterator();

		while (rows.hasNext()) {

			TileComponent comp = (TileComponent) rows.next();

			for (int i = 0; i <= levels; i++) {

				if (i == 0) {
					// Level 0 (LL only) clamps the code-block exponent to 15 and other levels to
					// 14; the 6 from createReader passes both unchanged.
					cbw = Math.min(cbw0, 15);
					cbh = Math.min(cbh0, 15);
				} else {
					cbw = Math.min(cbw0, 14);
					cbh = Math.min(cbh0, 14);
				}

				TileGrid tile = new TileGrid();

				// Level i is reduced by 2^(levels - i), rounded up: with levels = 4, a bound of
				// 100 becomes ceil(100 / 16) = 7 at level 0 and stays 100 at level 4.
				int scale = 1 << (levels - i);
				tile.x0 = (int) Math.ceil(1.0 * comp.x0 / scale);
				tile.x1 = (int) Math.ceil(1.0 * comp.x1 / scale);
				tile.y0 = (int) Math.ceil(1.0 * comp.y0 / scale);
				tile.y1 = (int) Math.ceil(1.0 * comp.y1 / scale);

				// The precinct exponents of 15 match the Scod 0 written in the COD segment.
				Jpeg2000Decoder.setupPrecincts(tile, i, 15, 15);

				// for LL Band
				if (i == 0) {
					int factor = 1 << levels;
					TileBand ll = new TileBand((byte) 0);
					ll.maxX = (int) Math.abs(Math.ceil(1d * comp.x1 / factor));
					ll.maxY = (int) Math.abs(Math.ceil(1d * comp.y1 / factor));

					tile.bands.add(ll);
					ObjectReader.fillTileGrid(tile, ll, cbw, cbh);
				} else {

					// A high band at level i has size ceil((n - 2^(p-1)) / 2^p) with p = levels +
					// 1 - i; with levels = 4 and n = 100, level 1 gives HL and HH a width of 6 and
					// LH a width of 7.
					int precision = levels + 1 - i;
					int sFactor = 1 << precision;
					int sOff = 1 << (precision - 1);

					// Bands are added as HL, LH, HH; writeScanData and applyQuantization pair them
					// by position with the decomposed subbands and the table entries, so all three
					// orders must agree.
					TileBand hl = new TileBand((byte) 2);
					hl.maxX = (int) Math.abs(Math.ceil((1d * comp.x1 - sOff) / sFactor));
					hl.maxY = (int) Math.abs(Math.ceil(1d * (comp.y1) / sFactor));

					tile.bands.add(hl);
					ObjectReader.fillTileGrid(tile, hl, cbw, cbh);

					TileBand lh = new TileBand((byte) 1);
					lh.maxX = (int) Math.abs(Math.ceil(1d * (comp.x1) / sFactor));
					lh.maxY = (int) Math.abs(Math.ceil((1d * comp.y1 - sOff) / sFactor));

					tile.bands.add(lh);
					ObjectReader.fillTileGrid(tile, lh, cbw, cbh);

					TileBand hh = new TileBand((byte) 3);
					hh.maxX = (int) Math.abs(Math.ceil((1d * comp.x1 - sOff) / sFactor));
					hh.maxY = (int) Math.abs(Math.ceil((1d * comp.y1 - sOff) / sFactor));

					tile.bands.add(hh);
					ObjectReader.fillTileGrid(tile, hh, cbw, cbh);
				}
				comp.entries.add(tile);
			}
		}
	}

	/**
	 * Assigns the exponent and mantissa of the quantization table to each subband in order.
	 * <p>
	 * For irreversible compression the coefficients are also divided by the step size derived
	 * from exponent and mantissa and truncated towards zero.
	 * </p>
	 * 
	 * @param subList
	 *            List of subbands.
	 * @param params
	 *            Quantization table for the subbands in the list.
	 * @param reversible
	 *            If true the coefficients are left unchanged.
	 */
	private static void applyQuantization(List subList, ImageComponent params, boolean reversible) {

		// Reversible Configuration:
		if (reversible) {

			// Reversible coefficients are left untouched and only the table entries are copied;
			// subList may hold no more entries than params.exponents.
			int b = 0;
			Iterator subs = subList.iterator();
			while (subs.hasNext()) {
				Subband sub = (Subband) subs.next();

				sub.numBlocks = params.exponents[b];
				sub.numLayers = params.mantissas[b];

				b++;
			}

		} else {
			// Irreversible configuration:

			int b = 0;
			Iterator subs = subList.iterator();
			while (subs.hasNext()) {
				Subband sub = (Subband) subs.next();

				sub.numBlocks = params.exponents[b];
				sub.numLayers = params.mantissas[b];

				// step size is 2^(8 + gain - exponent) * (1 + mantissa / 2048).
				float stepSize = (float) (Math.pow(2, 8 + JpegWriter.tableIndex(sub.type) - sub.numBlocks)
						* (1 + sub.numLayers / 2048f));

				// With quality 75 (mantissa 500) the step is 1.244 for LL, HL and LH, where gain
				// and exponent cancel to 2^0, and 2.488 for HH (2^1).
				int count = sub.coefficients.length;

				for (int i = 0; i < count; i++) {

					// Dividing the magnitude and restoring the sign truncates toward zero on both
					// sides: -3.7 with step 1.244 becomes -2.
					int sign = sub.coefficients[i] < 0 ? -1 : 1;
					sub.coefficients[i] = sign * (int) (Math.abs(sub.coefficients[i]) / stepSize);
				}
				b++;
			}
		}
	}

	/**
	 * <p>
	 * Returns the gain corresponding to the subband type.
	 * </p>
	 * 
	 * @param subband
	 *            Subband type (0 LL, 1 LH, 2 HL, 3 HH).
	 * @return 0 for LL, 2 for HH, 1 for all others.
	 */
	private static int tableIndex(int subband) {

		// Unknown types fall back to 1, the same gain as LH and HL.
		int tableIndex;
		switch (subband) {
			case 0:
				tableIndex = 0;
				break;
			case 1:
				tableIndex = 1;
				break;
			case 2:
				tableIndex = 1;
				break;
			case 3:
				tableIndex = 2;
				break;
			default:
				tableIndex = 1;
		}
		return tableIndex;
	}

	/**
	 * Writes the packet header data of all code-blocks of a subband to the bit writer and appends
	 * the coded data of the code-blocks to the byte store.
	 * <p>
	 * For each code-block the inclusion and zero bit-plane tag trees are coded, followed by the
	 * pass count, the length indicator increment and the length of the coded data.
	 * </p>
	 * 
	 * @param subband
	 *            Subband which has to be encoded.
	 * @param aBitWriter
	 *            bitWriter to write the header bits.
	 * @param bytes
	 *            bytes to which the coded data is appended.
	 */
	private static void encodeSubband(TileBand subband, BitWriter aBitWriter, ByteStore bytes) {

		int minX = subband.minX;
		int maxX = subband.maxX;
		int minY = subband.minY;
		int maxY = subband.maxY;
		int width = maxX - minX;
		int height = maxY - minY;

		// 64 is the code-block size the COD segment declares and must change with cp.blockWidth and cp.blockHeight; a
		// 100-wide band gets 2 block columns, and a 0-wide band gets none, so nothing is written
		// for it.
		int xSize = (int) Math.ceil(1d * (width) / 64);
		int ySize = (int) Math.ceil(1d * (height) / 64);

		// subArrLL is never filled and stays all zero.
		int[] subArrLL = new int[xSize * ySize];
		int[] tempZBPs = new int[xSize * ySize];

		int count = 0;
		for (int j = 0; j < ySize; j++) {
			for (int i = 0; i < xSize; i++) {

				// subband.blocks must hold at least xSize * ySize blocks in row-major order.
				tempZBPs[count] = ((CodeBlock) subband.blocks.get(count)).zeroBitPlanes;
				count++;
			}
		}

		// Tag trees for inclusion and for zero bit-planes
		WaveletTree subHH = new WaveletTree(ySize, xSize, subArrLL);
		WaveletTree subHH0 = new WaveletTree(ySize, xSize, tempZBPs);

		count = 0;
		for (int j = 0; j < ySize; j++) {
			for (int i = 0; i < xSize; i++) {
				CodeBlock block = (CodeBlock) subband.blocks.get(count);

				subHH.encode(j, i, aBitWriter);
				subHH0.encode(j, i, aBitWriter);

				byte category = block.coder.category;

				writeCategory(aBitWriter, category);
				// numBins is the bit length of the coded length: 300 bytes give 9 and 0 bytes give
				// 0.
				int bl = block.coder.encoded.length, bl2 = 0;
				while (bl > 0) {
					bl2++;
					bl = bl >> 1;
				}
				int numBins = bl2;
				// For category >= 1 cdiff ends up as floor(log2(category)): 10 gives 3, 8 gives 3
				// and 1 gives 0.
				int den = (1 << bitLength(category)), cdiff = bitLength((category));

				if (category < den)
					cdiff--;
				// pLen starts at 3 + cdiff and rises to numBins when the length needs more bits.
				int pLen = cdiff + 3;
				while (pLen < numBins)
					pLen++;

				// Length indicator increment, coded as a run of ones ended by a zero
				int bLen = pLen - cdiff - 3;
				for (int b = 0; b < bLen; b++)
					aBitWriter.writeBit(1);
				aBitWriter.writeBit(0);

				// The zero padding and the numBins-bit value together write the length in exactly
				// pLen bits. For category 10, 300 bytes give three ones, a zero and 300 in 9 bits;
				// 5 bytes give one zero, three padding zeros and 5 in 3 bits.
				bLen = pLen - numBins;
				for (int b = 0; b < bLen; b++)
					aBitWriter.writeBit(0);

				/* Write the length of the coded data and append the data. */
				aBitWriter.writeBits(block.coder.encoded.length, numBins);
				bytes.writeBytes(block.coder.encoded);

				count++;
			}
		}
	}

	/**
	 * Writes the code for the given category to the bit writer.
	 * 
	 * @param aBitWriter
	 *            BitWriter to which coded bits are written.
	 * @param category
	 *            Category to be coded.
	 */
	private static void writeCategory(BitWriter aBitWriter, int category) {

		switch (category) {

			// Categories 1 and 2 take 1 and 2 bits, 3 to 5 take 4 bits (1100 to 1110), and 6 to 36
			// take 9 bits starting with 1111: 7 is written as 0x1E1; 37 and more take 16 bits starting with 1111 11111.
			case 1:
				aBitWriter.writeBit(0);
				break;

			case 2:
				aBitWriter.writeBit(1);
				aBitWriter.writeBit(0);
				break;

			case 3:
			case 4:
			case 5:
				aBitWriter.writeBits(category + 9, 4);
				break;

			default:
				if (category < 37) {
					aBitWriter.writeBits((category - 6) | 0x1E0, 9);
				} else {
					aBitWriter.writeBits(0xFF80 | (category - 37), 16);
				}
		}
	}

	/**
	 * <p>
	 * Finds minimum length of number in bits.
	 * </p>
	 * 
	 * @param num
	 *            Number whose bit length is needed.
	 * @return Number of doublings of 1 needed to reach at least num.
	 */
	private static int bitLength(int num) {
		// Returns ceil(log2(num)) for num >= 1: 1 gives 0, 8 gives 3 and 10 gives 4; zero and
		// negative num also give 0.
		int numBits = 1, len = 0;
		while (num > numBits) {
			numBits = numBits << 1;
			len++;
		}
		return len;
	}
}
