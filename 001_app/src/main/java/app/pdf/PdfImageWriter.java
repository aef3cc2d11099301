/*
 * Encodes one BufferedImage as a single-page PDF written to an output stream. write resets the
 * per-document state and emits the header. addPageObjects then writes the page, resources, content
 * and image objects, plus a soft-mask object for alpha types. writeCatalogAndXref finishes with
 * the catalog, page tree, cross-reference table and trailer. Object numbers come from objectCount,
 * and objectOffsets holds each object's byte position in object-number order, so each object must
 * be registered with addObjectOffset just before its bytes are written.
 */
package app.pdf;

import app.image.AbstractImageWriter;
import app.image.Encoder;
import app.io.PdfOutputStream;
import app.io.PdfSink;
import app.image.format.option.EncoderParams;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.Deflater;

import org.jpedal.dct.FlateFilter;

public final class PdfImageWriter extends AbstractImageWriter implements Encoder {

    public PdfImageWriter(final EncoderParams param) {
        new org.jpedal.PdfCore();
    }

    public PdfImageWriter() {
        new org.jpedal.PdfCore();
    }

    /**
     * Splits a TYPE_4BYTE_ABGR raster, four bytes per pixel in A, B, G, R order starting at byte
     * 4*p, into the caller's alpha array and a new RGB array. The deflated RGB is returned and the
     * rest of the image dictionary is appended to b. /SMask names objectCount + 1 because the
     * caller writes the mask object right after this one; for example, image object 6 gets "/SMask
     * 7 0 R".
     */
    private byte[] encodeAlphaImage(final BufferedImage src, final byte[] alpha, final StringBuilder b) {
        int i = 0;
        int j = 0;
        int k = 0;
        final byte[] rgb = new byte[src.getWidth() * src.getHeight() * 3];
        final byte[] d = ((DataBufferByte) src.getRaster().getDataBuffer()).getData();
        for (int x = src.getWidth() * src.getHeight(), p = 0; p < x; p++) {
            alpha[i++] = d[j];
            rgb[k++] = d[j + 3];
            rgb[k++] = d[j + 2];
            rgb[k++] = d[j + 1];
            j += 4;
        }
        final byte[] data = FlateFilter.deflate(rgb, Deflater.BEST_COMPRESSION);
        b.append(" /Length ").append(data.length);
        b.append(" /SMask ").append(this.objectCount + 1 + " 0 R");
        b.append(" /Filter /FlateDecode /ColorSpace /DeviceRGB /BitsPerComponent 8 >>\n");
        return data;
    }

    /**
     * Same split for TYPE_INT_ARGB, where each int holds alpha in its top byte followed by red,
     * green and blue; intToBytes yields those four bytes in that order.
     */
    private byte[] encodeArgbImage(final BufferedImage src, final byte[] alpha, final StringBuilder b) {
        int i = 0;
        int k = 0;
        final byte[] rgb = new byte[src.getWidth() * src.getHeight() * 3];
        final int[] d = ((DataBufferInt) src.getRaster().getDataBuffer()).getData();
        for (int x = src.getWidth() * src.getHeight(), p = 0; p < x; p++) {
            final byte[] int2argb = intToBytes(d[p]);
            alpha[i++] = int2argb[0];
            rgb[k++] = int2argb[1];
            rgb[k++] = int2argb[2];
            rgb[k++] = int2argb[3];
        }
        final byte[] data = FlateFilter.deflate(rgb, Deflater.BEST_COMPRESSION);
        b.append(" /Length ").append(data.length);
        b.append(" /SMask ").append(this.objectCount + 1 + " 0 R");
        b.append(" /Filter /FlateDecode /ColorSpace /DeviceRGB /BitsPerComponent 8 >>\n");
        return data;
    }

    /**
     * Byte offset of each object, where index i holds object i + 1; the first two slots belong to
     * the catalog and page tree, which are written last and patched in.
     */
    private final List objectOffsets = new ArrayList();
    /**
     * Object numbers of the pages, listed under /Kids in the page tree.
     */
    private final List pageObjects = new ArrayList();
    /**
     * Number of the most recently registered object.
     */
    private int objectCount;
    /**
     * Suffix of the /Im resource name, restarted at 0 by write.
     */
    private int imageNumber;

    /**
     * Takes the next object number; the offset passed must be where that object's bytes begin.
     */
    private void addObjectOffset(final int offset) {
        ++this.objectCount;
        this.objectOffsets.add(offset);
    }

    /**
     * Returns pixel bytes for the non-alpha paths of addPageObjects: RGB triples for colour types,
     * and the raster's own bytes for gray and packed binary types. Unlisted types are redrawn onto
     * an RGB image.
     */
    private static byte[] toRgbBytes(final BufferedImage image) {
        switch (image.getType()) {

            case BufferedImage.TYPE_INT_RGB:
                return argbToRgb(image);

            case BufferedImage.TYPE_3BYTE_BGR:
                return bgrToRgb(image);

            // Gray and binary bytes pass through unchanged; binary keeps its packed bits, which is
            // why addPageObjects takes /BitsPerComponent from the colour model's pixel size.
            case BufferedImage.TYPE_BYTE_GRAY:
            case BufferedImage.TYPE_BYTE_BINARY:
                return ((DataBufferByte) image.getRaster().getDataBuffer()).getData();

            // TYPE_INT_BGR packs blue, green and red from high to low below an unused top byte, so
            // argbToBgr reads bytes 3, 2, 1 to emit red, green, blue.
            case BufferedImage.TYPE_INT_BGR:
                return argbToBgr(image);
            default:
                return convertToRgb(image);

        }
    }

    /**
     * Java2D does the colour conversion by drawing onto a TYPE_INT_RGB image; the low three bytes
     * of each int are kept as R, G, B. Any source alpha is lost because the target type has none.
     */
    private static byte[] convertToRgb(final BufferedImage image) {
        final byte[] rgb = new byte[image.getWidth() * image.getHeight() * 3];
        final BufferedImage rgbImg = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
        final Graphics2D g = rgbImg.createGraphics();
        g.drawImage(image, 0, 0, null);
        final int[] d = ((DataBufferInt) rgbImg.getRaster().getDataBuffer()).getData();
        int k = 0;
        for (int x = image.getWidth() * image.getHeight(), p = 0; p < x; p++) {
            final byte[] int2argb = intToBytes(d[p]);
            rgb[k++] = int2argb[1];
            rgb[k++] = int2argb[2];
            rgb[k++] = int2argb[3];
        }
        return rgb;
    }

    /**
     * AlphaComposite.Src copies each pixel instead of blending over the blank target, so alpha
     * survives while colour is stored unscaled by alpha in the non-premultiplied target type.
     */
    private static BufferedImage toStraightAlpha(final BufferedImage image, final int type) {
        final BufferedImage straight = new BufferedImage(image.getWidth(), image.getHeight(), type);
        final Graphics2D g = straight.createGraphics();
        g.setComposite(AlphaComposite.Src);
        g.drawImage(image, 0, 0, null);
        g.dispose();
        return straight;
    }

    /**
     * TYPE_3BYTE_BGR stores three bytes per pixel as B, G, R; each triple is reversed, so bytes
     * 10, 20, 30 become 30, 20, 10.
     */
    private static byte[] bgrToRgb(final BufferedImage image) {
        final int h = image.getHeight();
        final int w = image.getWidth();
        final byte[] t = new byte[h * w * 3];
        final byte[] d = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
        int i = 0;
        int k = 0;
        for (int j = 0; j < h; j++) {
            for (int l = 0; l < w; l++) {
                t[k++] = d[i + 2];
                t[k++] = d[i + 1];
                t[k++] = d[i];
                i += 3;
            }
        }
        return t;
    }

    private static byte[] argbToBgr(final BufferedImage image) {
        final int h = image.getHeight();
        final int w = image.getWidth();
        final byte[] t = new byte[h * w * 3];
        int k = 0;
        final int[] d = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
        int i = 0;
        for (int j = 0; j < h; j++) {
            for (int l = 0; l < w; l++) {
                final byte[] c = intToBytes(d[i]);
                t[k++] = c[3];
                t[k++] = c[2];
                t[k++] = c[1];
                i++;
            }
        }
        return t;
    }

    /**
     * Keeps bytes 1 to 3 of each int and drops the top byte, which TYPE_INT_RGB does not use.
     */
    private static byte[] argbToRgb(final BufferedImage image) {
        int x = image.getHeight() * image.getWidth();
        int k = 0;
        final byte[] rgb = new byte[x * 3];
        final int[] d = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
        int i = 0;
        for (int p = 0; p < x; p++) {
            final byte[] int2argb = intToBytes(d[i]);
            rgb[k++] = int2argb[1];
            rgb[k++] = int2argb[2];
            rgb[k++] = int2argb[3];
            i++;
        }
        return rgb;
    }

    /**
     * Big-endian split: 0x11223344 gives {0x11, 0x22, 0x33, 0x44}.
     */
    private static byte[] intToBytes(final int i) {
        return new byte[]{((byte) (i >> 24)), ((byte) (i >> 16)), ((byte) (i >> 8)),
                ((byte) i)};
    }

    private void writeCatalogAndXref(final PdfSink sink) throws IOException {
        // The catalog and page tree go last because /Kids needs every page number; their real
        // offsets replace the two zero placeholders added by write.
        this.objectOffsets.set(0, sink.position());
        StringBuilder b = new StringBuilder();
        b.append(1 + " 0 obj");
        b.append("\n<</Type /Catalog /Pages ").append(2 + " 0 R").append(">>\n");
        b.append("endobj\n");
        sink.write(b.toString().getBytes());
        this.objectOffsets.set(1, sink.position());
        b = new StringBuilder();
        b.append(2 + " 0 obj");
        b.append("\n<</Type /Pages /Kids [ ");
        for (final Object pageObject : this.pageObjects) {
            final int pageObjectNumber = (Integer) pageObject;
            b.append(pageObjectNumber + " 0 R").append(' ');
        }
        b.append("] /Count ").append(this.pageObjects.size());
        //close tags
        b.append(">>\n");
        b.append("endobj\n");
        sink.write(b.toString().getBytes());

        // startxref must point at the xref keyword, so the position is taken before it is written.
        final int offset = sink.position();
        b = new StringBuilder();
        // The count is one more than the registered objects because object 0, the free entry,
        // comes first; seven objects give "0 8".
        b.append("xref\n0 ").append(this.objectOffsets.size() + 1);
        b.append("\n0000000000 65535 f\t\n");
        // Offsets are listed in object-number order, so object i's line is the i-th after the free
        // entry.
        for (final Object objectOffset : this.objectOffsets) {
            final int o = (Integer) objectOffset;
            b.append(padOffset(o)).append(" 00000 n\t\n");
        }
        //trailer
        b.append("trailer <</Size ").append(this.objectOffsets.size() + 1).append("/Root 1 0 R>>");
        b.append("\nstartxref\n").append(offset).append("\n%%EOF");
        sink.write(b.toString().getBytes());
    }

    /**
     * Left-pads the decimal offset with zeros to ten digits, so 1234 becomes 0000001234; strings
     * already ten or more digits long are returned unpadded.
     */
    private static String padOffset(final int offset) {
        final String s = String.valueOf(offset);
        final int l = s.length();
        final StringBuilder b = new StringBuilder();
        for (int j = 0; j < 10 - l; ++j) {
            b.append('0');
        }

        b.append(s);
        return b.toString();
    }

    @Override
    public final void write(final BufferedImage image, final OutputStream os) throws IOException {
        // Null is rejected before any state is reset or any byte is written.
        if (image == null) {
            throw new IllegalArgumentException("BufferedImage must not be null.");
        } else {
            // Resetting state lets one instance write several documents in turn; each call
            // produces one page whose image is named Im0.
            this.objectOffsets.clear();
            this.pageObjects.clear();
            this.objectCount = 0;
            this.imageNumber = 0;
            // Reserves objects 1 and 2 for the catalog and page tree, so the page object becomes
            // number 3.
            for (int n = 0; n < 2; ++n) {
                this.addObjectOffset(0);
            }
            final PdfOutputStream sink = new PdfOutputStream(os);
            sink.write("%PDF-1.6\n".getBytes());
            this.addPageObjects(sink, image, image.getWidth(), image.getHeight());
            this.writeCatalogAndXref(sink);
            sink.flush();
        }
    }

    /**
     * Writes, in order, the page (3), its resources (4), the content stream (5), the image (6)
     * and, for alpha types, the soft mask (7), given the state write sets up. References between
     * them are computed as fixed distances from objectCount, so the write order must not change.
     */
    private void addPageObjects(final PdfSink sink, final BufferedImage image, final int w, final int h) throws IOException {
        this.addObjectOffset(sink.position());
        this.pageObjects.add(this.objectCount);
        //object offset values for other pdf objects
        final int resources = this.objectCount + 1;
        // These numbers are handed out before the objects exist; they stay right only because the
        // next two registrations happen in this order.
        final int content = this.objectCount + 2;
        StringBuilder b = new StringBuilder();
        b.append(this.objectCount + " 0 obj").append('\n');
        b.append("<</Type /Page /Parent ").append(2 + " 0 R");
        b.append(" /MediaBox [0 0 ").append(w).append(" ").append(h);
        b.append("] /Rotate 0");
        b.append(" /Resources ").append(resources + " 0 R");
        b.append(" /Contents ").append(content + " 0 R");
        //close tags
        b.append(">>\n");
        b.append("endobj\n");
        sink.write(b.toString().getBytes());
        /*
         * resources object
         */
        this.addObjectOffset(sink.position());
        b = new StringBuilder();
        b.append(this.objectCount + " 0 obj");
        // objectCount + 2 is the image object, two numbers after these resources.
        b.append("\n<</XObject <</Im").append(this.imageNumber).append(" ").append(
                this.objectCount + 2 + " 0 R>>");
        b.append(" >>");
        b.append("endobj\n");
        sink.write(b.toString().getBytes());
        /*
         * content object
         */
        this.addObjectOffset(sink.position());
        b = new StringBuilder();
        // cm scales the unit square to width by height, so Do paints the image over the whole
        // MediaBox, which has the same size.
        b.append("q\n").append(image.getWidth()).append(" 0 0 ").append(
                image.getHeight());
        b.append(" 0 0 cm\n");
        b.append("/Im").append(this.imageNumber).append(" Do\n");
        b.append("Q\n");
        // The stream text is built first so its byte count can go into /Length ahead of the
        // stream.
        byte[] data = b.toString().getBytes();
        b = new StringBuilder();
        b.append(this.objectCount + " 0 obj");
        b.append("\n<</Length ").append(data.length).append(">>\n");
        sink.write(b.toString().getBytes());
        sink.write("stream\n".getBytes());
        sink.write(data);
        sink.write("\nendstream\n".getBytes());
        sink.write("endobj\n".getBytes());
        /*
         * image object
         */
        this.addObjectOffset(sink.position());
        b = new StringBuilder();
        b.append(this.objectCount + " 0 obj").append('\n');
        b.append("<< /Type /XObject /Subtype /Image /Name /X");
        b.append(" /Width ").append(image.getWidth()).append(" /Height ").append(
                image.getHeight());
        // Stays null for types without alpha; a non-null array later causes the soft-mask object
        // to be written.
        byte[] alpha = null;
        switch (image.getType()) {

            case BufferedImage.TYPE_INT_ARGB:
            case BufferedImage.TYPE_INT_ARGB_PRE:
                alpha = new byte[image.getWidth() * image.getHeight()];
                // Premultiplied input is converted first because the split copies colour bytes
                // unchanged, and the RGB stored beside the separate mask should not already be
                // scaled by alpha.
                data = this.encodeArgbImage(image.isAlphaPremultiplied()
                        ? toStraightAlpha(image, BufferedImage.TYPE_INT_ARGB) : image, alpha, b);
                break;


            case BufferedImage.TYPE_4BYTE_ABGR:
            case BufferedImage.TYPE_4BYTE_ABGR_PRE:
                alpha = new byte[image.getWidth() * image.getHeight()];
                data = this.encodeAlphaImage(image.isAlphaPremultiplied()
                        ? toStraightAlpha(image, BufferedImage.TYPE_4BYTE_ABGR) : image, alpha, b);
                break;

            // One byte per pixel, written as 8-bit DeviceGray.
            case BufferedImage.TYPE_BYTE_GRAY:
                data = FlateFilter.deflate(toRgbBytes(image), Deflater.BEST_COMPRESSION);
                b.append(" /Length ").append(data.length);
                b.append(" /Filter /FlateDecode /ColorSpace /DeviceGray /BitsPerComponent 8 >>\n");
                break;

            case BufferedImage.TYPE_BYTE_BINARY: {
                data = FlateFilter.deflate(toRgbBytes(image), Deflater.BEST_COMPRESSION);
                b.append(" /Length ").append(data.length);
                // Packed bits are written as they are, so the component size must equal the
                // raster's bits per pixel, for example 1 for a two-level image.
                b.append(" /BitsPerComponent ").append(image.getColorModel().getPixelSize());
                b.append(" /Filter /FlateDecode /ColorSpace /DeviceGray >>\n");
                break;
            }
            default:
                data = FlateFilter.deflate(toRgbBytes(image), Deflater.BEST_COMPRESSION);
                b.append(" /Length ").append(data.length);
                b.append(" /Filter /FlateDecode /ColorSpace /DeviceRGB /BitsPerComponent 8 >>\n");
                break;
        }
        sink.write(b.toString().getBytes());
        sink.write("stream\n".getBytes());
        sink.write(data);
        sink.write("\nendstream\n".getBytes());
        sink.write("endobj\n".getBytes());
        // The mask takes the number that /SMask already referenced, which was objectCount + 1 when
        // the image dictionary was built.
        if (alpha != null) { // transparent image
            final byte[] smask = FlateFilter.deflate(alpha, Deflater.BEST_COMPRESSION);
            this.addObjectOffset(sink.position());
            b = new StringBuilder();
            b.append(this.objectCount + " 0 obj");
            b.append("\n<< /Type /XObject /Subtype /Image /Name /X");
            b.append(" /Width ").append(image.getWidth()).append(" /Height ")
                    .append(image.getHeight());
            b.append(" /Length ").append(smask.length);
            b.append(" /Filter /FlateDecode /ColorSpace /DeviceGray /BitsPerComponent 8 >>\n");
            sink.write(b.toString().getBytes());
            sink.write("stream\n".getBytes());
            sink.write(smask);
            sink.write("\nendstream\n".getBytes());
            sink.write("endobj\n".getBytes());
        }
        // Advances the name suffix; write resets it to 0 before each document.
        this.imageNumber++;
    }
}
