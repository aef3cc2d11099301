/*
 * Encodes a BufferedImage as a BMP stream: a 14-byte file header, a 40-byte info header, optional
 * 16-bit colour masks and palette, then pixel rows from bottom to top. write first tries to turn
 * the image into a palette image of at most 255 colours with toIndexedImage. It redraws the result
 * into a type from the settings if one is set. It then picks the bits per pixel, sizes the
 * headers, and hands off to one row writer per raster type. All multi-byte header values go
 * through writeShort and writeInt, which emit little-endian bytes.
 */
package bmp.writer;

import app.image.AbstractImageWriter;
import app.image.Encoder;
import app.image.codec.io.bits.BitOutputStream;
import app.image.codec2.BmpSettings;
import app.image.format.option.EncoderParams;
import image.decode.BitReader;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class BmpWriter extends AbstractImageWriter implements Encoder {

	/**
	 * Used as-is when the no-argument constructor runs or params is null; a state of -1 keeps
	 * whatever type the prepared image already has.
	 */
	private BmpSettings settings = new BmpSettings();

	public BmpWriter(EncoderParams params) {
    if(params != null) {
    	// Any non-null params must be a BmpSettings instance, otherwise this cast throws
    	// ClassCastException.
    	this.settings = (BmpSettings) params;
  	}
	}

	public BmpWriter() {}

	@Override
	public final void write(BufferedImage original, OutputStream stream) throws IOException {
		BufferedImage image = wrapImage(original);

		int width = image.getWidth();
		int height = image.getHeight();

		// A null result means too many colours or an unsupported raster type, so the image keeps
		// its wrapped form.
		BufferedImage indexed = toIndexedImage(image);
		if (indexed != null) {
			image = indexed;
		}

		// set the output format type
		int format;
		if(settings.getState() != -1)
			format = settings.getState();
		else
			format = image.getType();

		if (format != image.getType()) {
			// The copy takes the original's width and height, and the standard BufferedImage
			// constructor supplies a default colour model for indexed or binary target types.
			BufferedImage buff = new BufferedImage(original.getWidth(), original.getHeight(), format);
			buff.getGraphics().drawImage(image, 0, 0, null);
			image = buff;
		}

		int color; // bits per pixel
		// Bits per pixel follow the final image type, so they always match the row writer chosen
		// below; any unlisted type falls back to 24 and is later redrawn as 3-byte BGR.
		switch(image.getType()) {
			case BufferedImage.TYPE_INT_ARGB:
			case BufferedImage.TYPE_INT_ARGB_PRE:
			case BufferedImage.TYPE_4BYTE_ABGR:
			case BufferedImage.TYPE_4BYTE_ABGR_PRE:
				color  = 32;
				break;
			case BufferedImage.TYPE_USHORT_565_RGB:
			case BufferedImage.TYPE_USHORT_555_RGB:
				color = 16;
				break;
			case BufferedImage.TYPE_BYTE_GRAY:
			case BufferedImage.TYPE_BYTE_INDEXED:
				color = 8;
				break;
			case BufferedImage.TYPE_BYTE_BINARY:
				// For a packed image this is the colour model's pixel size, for example 1 or 4
				// when the image came from toIndexedImage.
				color = image.getColorModel().getPixelSize();
				break;
			default:
				color = 24;
		}

		// Each row is rounded up to a whole number of 32-bit words, e.g. 24 bits and width 5 give
		// (120 + 31) / 32 = 4 words, so 16 bytes with one padding byte.
		int pos = ((color * width + 31) / 32) << 2; // row size, 4 bytes units
		int i = pos * height; // image size

		// 0x28 + 14 = 54 bytes of headers; for 16 bits, 16 more bytes hold the four mask ints
		// written below, giving 70.
		int z = 0x28 + ((color == 16) ? 30 : 14); // pixel data offset = info header + file header (+ colour masks)
		int y = 0; // palette size in bytes
		int colors = 1 << color; // palette entries

		if((format == BufferedImage.TYPE_BYTE_INDEXED) || (format == BufferedImage.TYPE_BYTE_BINARY) || (format == BufferedImage.TYPE_BYTE_GRAY)) {
			// Only an exact IndexColorModel supplies its map size; a gray image keeps 1 << 8 = 256
			// entries, so y = 1024 palette bytes.
			colors = image.getColorModel().getClass() == IndexColorModel.class ? ((IndexColorModel)image.getColorModel()).getMapSize() : colors;
			y = colors << 2;
			z += y; // palette byte size to header offset
		}

		writeShort(stream, 0x4D42); // 'BM' type
		// z is the pixel data offset (headers, colour masks and palette), and i is the padded pixel
		// data size.
		writeInt(stream, z + i); // total size of the bmp file
		writeInt(stream, 0x00); // just 2 reserved short, 0
		writeInt(stream, z); // header size
		writeInt(stream, 0x28); // info header size
		writeInt(stream, width); // paint width & height
		writeInt(stream, height);

		writeShort(stream, 1); // target device plane, always 1
		writeShort(stream, color); // colour bits per pixel
		// Value 3 tells readers to unpack 16-bit pixels using the masks that follow; every other
		// format is stored uncompressed.
		writeInt(stream, (format == BufferedImage.TYPE_USHORT_565_RGB || format == BufferedImage.TYPE_USHORT_555_RGB) ? 3 : 0); // compression value
		writeInt(stream, i); // size of the pixel data

		writeInt(stream, 0x00); // 2 x pixel/m resolution, 0
		writeInt(stream, 0x00);

		writeInt(stream, y > 0 ? colors : 0); // colours in palette
		writeInt(stream, y > 0 ? colors : 0); // colours, all importants

		// These four ints fill the extra 16 bytes counted in z, so the pixel offset written above
		// stays correct.
		if(color == 16)
		{
			if(format == BufferedImage.TYPE_USHORT_565_RGB) { // 5-6-5 RGB mask
				writeInt(stream, 0xF800); // red
				writeInt(stream, 0x07E0); // green
				writeInt(stream, 0x001F); // blue
				writeInt(stream, 0xFFFFFFFF); // alpha
			}
			else { // 5-5-5 RGB mask
				writeInt(stream, 0x7C00); // red
				writeInt(stream, 0x03E0); // green
				writeInt(stream, 0x001F); // blue
				writeInt(stream, 0x0); // alpha
			}
		}

		// The palette is written only when y is non-zero, so its entry count must equal colors for
		// the offset in z to hold.
		if(y > 0) {
			writePalette(image, stream);
		}

		// Each case must write rows from bottom to top in BMP's blue-green-red(-alpha) byte order,
		// using the row size pos where padding is applied.
		switch (image.getType()) { // handle the color format
			case BufferedImage.TYPE_INT_RGB:
				writeBgrIntRows(image, stream, pos);
				break;
			case BufferedImage.TYPE_INT_ARGB:
			case BufferedImage.TYPE_INT_ARGB_PRE:
				writeArgbIntRows(image, stream);
				break;
			case BufferedImage.TYPE_INT_BGR:
				writeRgbIntRows(image, stream, pos);
				break;
			case BufferedImage.TYPE_3BYTE_BGR:
				writeBgrRows(image, stream, pos);
				break;
			case BufferedImage.TYPE_4BYTE_ABGR:
			case BufferedImage.TYPE_4BYTE_ABGR_PRE:
				writeArgbByteRows(image, stream);
				break;

			case BufferedImage.TYPE_USHORT_555_RGB:
				writeUShortRows(image, stream);
				break;
			case BufferedImage.TYPE_USHORT_565_RGB:
				writeUShortRowsDup(image, stream);
				break;

			case BufferedImage.TYPE_BYTE_GRAY:
			case BufferedImage.TYPE_BYTE_INDEXED:
				writeByteRows(image, stream, pos);
				break;
			case BufferedImage.TYPE_BYTE_BINARY:
				writePackedRows(image, color, stream);
				break;

			// Any other type is redrawn into 3-byte BGR, which matches the 24 bits chosen for
			// unlisted types above.
			default:
				BufferedImage img = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_3BYTE_BGR);
				img.getGraphics().drawImage(image, 0, 0, null);
				writeBgrRows(img, stream, pos);
				break;
		}
	}

	// 256 COLOR PALETTE QUANTIZER: returns an indexed copy, or null for too many colours or an unsupported type
	private static BufferedImage toIndexedImage(BufferedImage image) {
		// Gathers distinct pixel values into rgb_set by linear search, stores each pixel's index
		// in data, then packs those indexes into the raster of a new 1-, 4- or 8-bit image with a
		// matching IndexColorModel.
		int width = image.getWidth();
		int height = image.getHeight();

		int i, j;
		int size = width*height;
		int[] rgb_set = new int[256];
		byte[] data = new byte[size];

		DataBuffer buffer = image.getRaster().getDataBuffer();
		int format = image.getType();

		IndexColorModel colorModel;
		int color, alpha = 255;
		int pos = 0, src = 0, z = 0;
		int numBands = image.getColorModel().getNumComponents();

		switch (format) {
			case BufferedImage.TYPE_INT_RGB:
			case BufferedImage.TYPE_INT_ARGB:
			case BufferedImage.TYPE_INT_ARGB_PRE:
			case BufferedImage.TYPE_INT_BGR:
				int[] intData = ((DataBufferInt) buffer).getData();
				for (i = 0; i < size; ++i)
				{
					color = intData[i];
					// The check runs before every pixel, so the scan gives up once 255 distinct
					// values exist and any pixel is still left, which keeps each index below 255
					// and inside rgb_set.
					if (z >= 255) return null;
					j = -1;
					for (int p=0; p<z; p++) {
						if (rgb_set[p] == color)
						{
							j = p;
							break;
						}
					}
					if (j == -1)
					{
						rgb_set[z] = color;
						j = z++;
					}
					data[pos++] = (byte) j;
				}
	      break;
			case BufferedImage.TYPE_3BYTE_BGR:
			case BufferedImage.TYPE_4BYTE_ABGR:
			case BufferedImage.TYPE_4BYTE_ABGR_PRE:
				byte[] byteData = ((DataBufferByte) buffer).getData();
				for (i = 0; i < size; ++i)
				{
					// With four components the first byte is alpha; the next three bytes fill bits
					// 0, 8 and 16, so 3-byte BGR pixels become ordinary 0xAARRGGBB values with
					// alpha 255.
					if(numBands == 4) alpha = byteData[src++] & 0xff;
					color = byteData[src++] & 0xff;
					color += (byteData[src++] & 0xff) << 8;
					color += (byteData[src++] & 0xff) << 16;
					color += alpha << 24;
					if (z >= 255) return null;
					j = -1;
					for (int p=0; p<z; p++) {
						if (rgb_set[p] == color)
						{
							j = p;
							break;
						}
					}
					if (j == -1)
					{
						rgb_set[z] = color;
						j = z++;
					}
					data[pos++] = (byte) j;
				}
	      break;
			default:
				return null;
		}

		int[] rgbSet = new int[z];
		System.arraycopy(rgb_set, 0, rgbSet, 0, z);
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		BitOutputStream write = new BitOutputStream(output);

		// set the bit number per pixel: 1, 4 or 8
		switch (z)
		{
			case 1:
			case 2:
				j = 1;
				break;
			default:
				// Index width follows the colour count, e.g. 5 colours need 4 bits and a 16-entry
				// palette, while 17 or more need 8 bits.
				j = z <= 16 ? 4 : 8;
		}

		// write pixel data and palette
		int paletteSize = 1 << j;
		byte[] red = new byte[paletteSize];
		byte[] green = new byte[paletteSize];
		byte[] blue = new byte[paletteSize];
		byte[] dummy = new byte[paletteSize];

		// Pads each scan line to a whole byte; e.g. width 3 at 4 bits gives 12 % 8 = 4, so 4 zero
		// bits, while an exact multiple gives 8 and is skipped.
		i = 8 - (width * j) % 8; // padding bits in a scan line
		pos = 0; // index: data <buf> position

		for (int y = 0 ; y < height; ++y)
		{
			for (int x = 0; x < width; ++x)
			{
				write.writeBits(data[pos++], j);
			}
			// Byte-aligned rows match the packed raster layout that the arraycopy below fills
			// directly.
			if (i != 8) write.writeBits(0, i);
		}
		write.flushBits();

		// set palette r,g,b arrays
		for (i=0; i < z; ++i) {
			color = rgbSet[i];
			// TYPE_INT_BGR keeps red in the low byte, so red and blue are swapped here before
			// splitting into palette channels.
			if (format == BufferedImage.TYPE_INT_BGR) color = (color & 0xff00ff00) | (color >> 16 & 0xff) | ((color & 0xff) << 16);
			dummy[i] = (byte) (color >>> 24); // alpha
			red[i] = (byte) (color >> 16);
			green[i] = (byte) (color >> 8);
			blue[i] = (byte) color;
		}

		// Only images with four colour components keep per-entry alpha; the others get an opaque
		// palette.
		if(numBands == 4) {
			colorModel = new IndexColorModel(j, paletteSize, red, green, blue, dummy);
		}
		else {
			colorModel = new IndexColorModel(j, paletteSize, red, green, blue);
		}

		BufferedImage indexed;
		// TYPE_BYTE_BINARY accepts packed 1-, 2- or 4-bit pixels, so the 8-bit case needs
		// TYPE_BYTE_INDEXED.
		if (j <= 4) {
			indexed = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY, colorModel);
		}
		else {
			indexed = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_INDEXED, colorModel);
		}

		byte[] dataImage = ((DataBufferByte) indexed.getRaster().getDataBuffer()).getData();
		// Copies exactly the new raster's length out of the packed stream, which was laid out row
		// by row with the same byte alignment.
		System.arraycopy(output.toByteArray(), 0, dataImage, 0, dataImage.length);

		return indexed;
	}

	/**
	 * Emits one 4-byte entry per colour in blue, green, red, fourth-byte order, as the palette
	 * that follows the BMP headers.
	 */
	private static void writePalette(BufferedImage image, OutputStream stream) throws IOException {
		byte dummy[] = new byte[4], r[], g[], b[], a[];
		int i;

		switch (image.getType())
		{
			case BufferedImage.TYPE_BYTE_GRAY:
				// Gray images get a 256-step ramp with each fourth byte 255, matching the 256
				// entries counted in write.
				for (i = 0; i < 256; ++i) // grays palette defaults
				{
					dummy[0] = (byte) i;
					dummy[1] = dummy[0];
					dummy[2] = dummy[0];
					dummy[3] = (byte)-1; // 255
					stream.write(dummy);
				}
				break;
			case BufferedImage.TYPE_BYTE_BINARY:
			case BufferedImage.TYPE_BYTE_INDEXED:
				// The entry count is the colour model's map size, the same value write used to
				// size the palette.
				IndexColorModel colorModel = (IndexColorModel) image.getColorModel();
				i = colorModel.getMapSize();
				r = new byte[i]; g = new byte[i]; b = new byte[i]; a = new byte[i];
				colorModel.getReds(r);
				colorModel.getGreens(g);
				colorModel.getBlues(b);
				colorModel.getAlphas(a);
				for (i=0; i < r.length; ++i)
				{
					dummy[0] = b[i];
					dummy[1] = g[i];
					dummy[2] = r[i];
					dummy[3] = a[i];
					stream.write(dummy);
				}
				break;
			default:
				for (i = 0; i < 256; ++i) // grays palette defaults
				{
					dummy[0] = (byte) i;
					dummy[1] = dummy[0];
					dummy[2] = dummy[0];
					dummy[3] = (byte)-1; // 255
					stream.write(dummy);
				}
		}
	}

	/**
	 * Copies packed pixels of color bits each, reading source rows from bottom to top and padding
	 * each output row to 32 bits.
	 */
	private static void writePackedRows(BufferedImage image, int color, OutputStream stream) {
		// This is the padded row length in bits: 8 bits times the bytes in the rounded row; e.g.
		// width 3 at 4 bits gives 32, so padding_bits = 32 - 12 = 20.
		int scanlineStride = ((8 * ((image.getWidth()*color + 31) / 32)) << 2); // each line start on an int (4 bytes) boundary
		int padding_bits = scanlineStride - image.getWidth()*color;
		byte[] data = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
		int width = image.getWidth();
		int height = image.getHeight();

		BitReader br = new BitReader(data);
		BitOutputStream bos = new BitOutputStream(stream);
		// Source rows are byte-aligned in the raster, e.g. (3 * 4 + 7) / 8 = 2 bytes, so seek gets
		// a byte offset of that size times y.
		int scanline_stride = (width * color + 7)/8;

		for(int y = height -1; y >= 0; y--)
		{
			br.seek(scanline_stride*y);
			for(int i=0; i < width; i++) {
				bos.writeBits(br.readBits(color), color);
			}
			for(int x=0; x < padding_bits; x++) {
				bos.writeBits(0, 1);
			}
		}

		// Pushes out any bits still held by the bit stream once the last row is done.
		bos.flushBits();
	}

	private static void writeByteRows(BufferedImage image, OutputStream stream, int bufferBoundSize) throws IOException {
		byte[] data = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
		// One byte per pixel, so the padding is the padded row size minus the width, e.g. 8 - 5 =
		// 3 bytes.
		int padding_bytes = bufferBoundSize - image.getWidth();

		for (int y = image.getHeight() - 1; y >= 0; y--)
		{
			// Assumes raster rows are packed tightly with a stride equal to the width.
			int pos = y * image.getWidth();
			for (int x = 0; x < image.getWidth(); x++)
			{
				stream.write(data[pos++] & 0xff);
			}
			for (int i=0; i < padding_bytes; i++)
			{
				stream.write(0);
			}
		}
	}

	private static void writeBgrRows(BufferedImage image, OutputStream stream, int bufferBoundSize) throws IOException {
		byte[] data = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
		// TYPE_3BYTE_BGR already stores blue, green, red in memory, so bytes are copied in order;
		// the guard keeps the padding count from going negative.
		int padding_bytes = bufferBoundSize > (image.getWidth() * 3) ? bufferBoundSize - (image.getWidth() * 3) : 0;

		for (int y = image.getHeight() - 1; y >= 0; y--)
		{
			int pos = y * image.getWidth()*3;
			for (int x = 0; x < image.getWidth(); x++)
			{
				stream.write(data[pos++] & 0xff);
				stream.write(data[pos++] & 0xff);
				stream.write(data[pos++] & 0xff);
			}
			for (int i=0; i < padding_bytes; i++)
			{
				stream.write(0);
			}
		}
	}

	private static void writeArgbByteRows(BufferedImage image, OutputStream stream) throws IOException {
		byte[] data = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
		int width = image.getWidth();
		int height = image.getHeight();

		// Four-byte pixels always fill whole 32-bit words, so no row padding is written.
		for (int y = height - 1; y >= 0; y--)
		{
			int pos = (y * width) << 2;
			for (int x = 0; x < width; x++)
			{
				stream.write(data[pos+1] & 0xff); // blue
				stream.write(data[pos+2] & 0xff); // green
				stream.write(data[pos+3] & 0xff); // red
				stream.write(data[pos] & 0xff); // alpha
				pos += 4;
			}
		}
	}

	private static void writeRgbIntRows(BufferedImage image, OutputStream stream, int bufferBoundSize) throws IOException {
		int[] data = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
		// In TYPE_INT_BGR, bits 16-23 hold blue, so writing that byte first gives BMP's
		// blue-green-red order.
		int padding_bytes = bufferBoundSize > (image.getWidth() * 3) ? bufferBoundSize - (image.getWidth() * 3) : 0;

		for (int y = image.getHeight() - 1; y >= 0; y--)
		{
			int pos = y * image.getWidth();
			for (int x = 0; x < image.getWidth(); x++)
			{
				int rgb = data[pos++];
				stream.write(rgb >> 16 & 0xff);
				stream.write(rgb >> 8 & 0xff);
				stream.write(rgb & 0xff);
			}
			for (int i=0; i < padding_bytes; i++)
			{
				stream.write(0);
			}
		}
	}

	private static void writeBgrIntRows(BufferedImage image, OutputStream stream, int bufferBoundSize) throws IOException {
		int[] data = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
		// TYPE_INT_RGB holds blue in the low byte, so bytes are written from the lowest bit
		// upward.
		int padding_bytes = bufferBoundSize > (image.getWidth() * 3) ? bufferBoundSize - (image.getWidth() * 3) : 0;

		for (int y = image.getHeight() - 1; y >= 0; y--)
		{
			int pos = y * image.getWidth();
			for (int x = 0; x < image.getWidth(); x++)
			{
				int rgb = data[pos++];
				stream.write(rgb & 0xff);
				stream.write(rgb >> 8 & 0xff);
				stream.write(rgb >> 16 & 0xff);
			}
			for (int i=0; i < padding_bytes; i++)
			{
				stream.write(0);
			}
		}
	}

	/**
	 * Writes each 5-5-5 pixel as two bytes, low byte first, in the layout described by the masks
	 * in the header.
	 */
	private static void writeUShortRows(BufferedImage image, OutputStream stream) throws IOException {
		short[] data = ((DataBufferUShort) image.getRaster().getDataBuffer()).getData();
		int width = image.getWidth();
		int height = image.getHeight();

		for (int y = height - 1; y >= 0; y--)
		{
			int pos = y * width;
			for (int x = 0; x < width; x++)
			{
				int rgb = data[pos++];

				byte bytes[] = new byte[2];
		    bytes[0] = (byte) ( rgb >> 0);
		    bytes[1] = (byte) ( rgb >> 8);
		    stream.write(bytes, 0, 2);
			}
		}
	}

	/**
	 * Produces the same little-endian byte output for 5-6-5 pixels; only the header masks tell
	 * readers how to split the bits.
	 */
	private static void writeUShortRowsDup(BufferedImage image, OutputStream stream) throws IOException {
		short[] data = ((DataBufferUShort) image.getRaster().getDataBuffer()).getData();
		int width = image.getWidth();
		int height = image.getHeight();

		for (int y = height - 1; y >= 0; y--)
		{
			int pos = y * width;
			for (int x = 0; x < width; x++)
			{
				int rgb = data[pos++];

				byte bytes[] = new byte[2];
		    bytes[0] = (byte) ( rgb >> 0);
		    bytes[1] = (byte) ( rgb >> 8);
		    stream.write(bytes, 0, 2);
			}
		}
	}

	private static void writeArgbIntRows(BufferedImage image, OutputStream stream) throws IOException {
		int[] data = ((DataBufferInt)image.getRaster().getDataBuffer()).getData();

		// Writes blue, green, red, then alpha for each packed ARGB int; four bytes per pixel need
		// no padding.
		for (int y = image.getHeight() - 1; y >= 0; y--)
		{
			int pos = y * image.getWidth();
			for (int x = 0; x < image.getWidth(); x++)
			{
				int rgb = data[pos++];
				stream.write(rgb & 0xff);
				stream.write(rgb >> 8 & 0xff);
				stream.write(rgb >> 16 & 0xff);
				stream.write(rgb >>> 24);
			}
		}
	}

	/**
	 * Writes the low 16 bits little-endian, so 0x4D42 comes out as 0x42 then 0x4D.
	 */
	private static void writeShort(OutputStream stream, int value) throws IOException {
		stream.write(value & 0xff);
		stream.write(value >>  8 & 0xff);
	}

	/**
	 * Writes all four bytes little-endian; the unsigned shift keeps the top byte correct for
	 * negative values such as 0xFFFFFFFF.
	 */
	private static void writeInt(OutputStream stream, int value) throws IOException {
		stream.write(value & 0xff);
		stream.write(value >> 8 & 0xff);
		stream.write(value >> 16 & 0xff);
		stream.write(value >>> 24);
	}

}
