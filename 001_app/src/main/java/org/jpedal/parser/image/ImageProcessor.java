package org.jpedal.parser.image;

import app.image.format.option.EncoderParams;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.jpedal.clip.RenderTarget;
import org.jpedal.codec.DecoderBase;
import org.jpedal.codec.FontResources;
import org.jpedal.codec.FontSource;
import org.jpedal.model.ObjectCache;
import org.jpedal.objects.TextMatrix;
import org.jpedal.parser.RenderState;
import org.jpedal.parser.StreamViewer;
import org.jpedal.pdf.PageOffsets;
import org.jpedal.pdf.objects.PdfObject;
import org.jpedal.render.ImageSettings;
import org.jpedal.render.ImageTarget;
import org.jpedal.render.image.ImageDecoder;
import org.jpedal.store.DecodeObserver;

/**
 * Draws the images of a content stream: image XObjects (Do) and inline images (BI ... ID ... EI),
 * decoded by the ImageDecoder.
 */
public abstract class ImageProcessor {

    /**
     * Keys of ImageDecoder, used here to read the inline image's dictionary once its abbreviated
     * keys have been written out.
     */
    private static final int WIDTH = ImageDecoder.WIDTH, HEIGHT = ImageDecoder.HEIGHT, BITS = ImageDecoder.BITS,
            IMAGE_MASK = ImageDecoder.IMAGE_MASK, FILTER = ImageDecoder.FILTER;

    /** inline image keys and their full names */
    private static final String[][] ABBREVIATIONS = {{"BPC", "BitsPerComponent"}, {"CS", "ColorSpace"},
            {"D", "Decode"}, {"DP", "DecodeParms"}, {"F", "Filter"}, {"H", "Height"}, {"W", "Width"},
            {"IM", "ImageMask"}, {"I", "Interpolate"}};

    final int imageCount;
    final FontSource fontSource;
    final DecodeObserver decodeObserver;
    final FontResources fontResources;
    final ObjectCache objectCache;
    final PageOffsets pageOffsets;

    String imageName;
    StreamViewer streamViewer;
    TextMatrix gs;
    boolean downsample;
    int pageMode;
    float scaling = 1;
    RenderTarget renderTarget;
    RenderState renderState;
    EncoderParams encoderParams;

    ImageProcessor(final int imageCount, final FontSource fontSource, final DecodeObserver decodeObserver,
                   final FontResources fontResources, final ObjectCache objectCache, final PageOffsets pageOffsets,
                   final String lastImageName) {
        this.imageCount = imageCount;
        this.fontSource = fontSource;
        this.decodeObserver = decodeObserver;
        this.fontResources = fontResources;
        this.objectCache = objectCache;
        this.pageOffsets = pageOffsets;
        this.imageName = lastImageName;
    }

    public void setStreamViewer(final StreamViewer streamViewer) {
        this.streamViewer = streamViewer;
    }

    public void setGraphicsState(final TextMatrix gs) {
        this.gs = gs;
    }

    public void setDownsample(final boolean downsample) {
        this.downsample = downsample;
    }

    public void setPageMode(final int pageMode) {
        this.pageMode = pageMode;
    }

    /** the page scaling, which a downsampling processor sizes images against */
    public void setImageSettings(final float scaling) {
        this.scaling = scaling;
    }

    public void setRenderTarget(final RenderTarget renderTarget) {
        this.renderTarget = renderTarget;
    }

    public void setRenderState(final RenderState renderState) {
        this.renderState = renderState;
    }

    public void setEncoderParams(final EncoderParams encoderParams) {
        this.encoderParams = encoderParams;
    }

    public String getImageName() {
        return imageName;
    }

    /** whether images may be drawn smaller than decoded when downsampling is on */
    abstract boolean canDownsample();

    /**
     * Draws an image XObject (Do).
     *
     * @return the position to go on parsing from
     */
    public int processImage(final String name, final int fromPos, final PdfObject image) {
        imageName = name;
        final byte[] data = fontSource.readStream(image, true, true, false, false, false, null);
        // The object reference is both the decoder's reference and the key under which collect
        // stores the drawn image.
        collect(name, image.getObjectRef(), decoder().decode(image, image.getObjectRef(), data, null));
        return fromPos;
    }

    /**
     * Tells a collector that wants them (the inspector's) the image drawn under a name, kept in the
     * image cache under the key given to it.
     */
    private void collect(final String name, final String key, final BufferedImage shown) {
        // All four must be present. A null image, which means nothing was drawn, is never stored
        // or named.
        if (encoderParams != null && encoderParams.isSupported() && fontResources != null && shown != null) {
            fontResources.storeImage(key, shown, false);
            encoderParams.setOption(name, key);
        }
    }

    private ImageDecoder decoder() {
        final ImageDecoder decoder = new ImageDecoder(imageCount, fontSource, streamViewer, gs, fontResources, objectCache, imageName);
        // Downsampling needs both the setting and a subclass that allows it. A new decoder is made
        // on each call so it picks up the current gs, scaling and imageName.
        decoder.setImageSettings(new ImageSettings(scaling, downsample && canDownsample()));
        decoder.setImageTarget(new ImageTarget(renderTarget, gs, imageCount));
        return decoder;
    }

    /**
     * Draws an inline image: its dictionary runs from markPosition (after BI) to the ID operator that
     * ends at fromPos, its data from the byte after ID up to EI.
     *
     * @return the position after EI
     */
    public int processInlineImage(final int fromPos, final int markPosition, final byte[] data, final int tokenCount) {
        // fromPos is just past the two bytes of ID, so the dictionary ends where ID starts.
        // Math.max gives an empty dictionary rather than a negative range.
        final int dictEnd = Math.max(markPosition, fromPos - 2);
        final byte[] dict = expandKeys(data, markPosition, dictEnd);
        final PdfObject image = new PdfObject("1 0 R");
        if (fontSource != null) {
            image.setObjectReader(fontSource.getObjectReader());
        }
        image.setUnresolvedData(dict, 0);
        new DecoderBase(image.getObjectReader()).readObject(image);

        // One white-space byte after ID only separates it from the data and is not part of it.
        final int start = fromPos < data.length && isWhite(data[fromPos]) ? fromPos + 1 : fromPos;
        int end = -1;
        // Unfiltered data has a known length, so the EI search starts after it and EI bytes inside
        // binary data are not taken as the end. Each row is padded to a whole byte, for example
        // width 10, 3 components and 8 bits gives (240 + 7) / 8 = 30 bytes, and height 5 gives
        // 150.
        if (image.getKeyArray(FILTER) == null) {
            final int width = image.getInt(WIDTH);
            // A mask always has 1 bit per sample, whatever BPC says.
            final int bits = image.getBoolean(IMAGE_MASK) ? 1 : image.getInt(BITS);
            final int length = (width * decoder().getComponentCount(image) * bits + 7) / 8 * image.getInt(HEIGHT);
            // A length that is zero, negative or past the data falls back to searching for EI from
            // the start.
            if (length > 0 && start + length <= data.length) {
                end = start + length;
            }
        }
        final int ei = findEndImage(data, end == -1 ? start : end);
        if (end == -1) {
            end = ei;
        }
        // An empty copy when start lies past the data.
        final byte[] raw = new byte[Math.max(0, end - start)];
        System.arraycopy(data, start, raw, 0, raw.length);
        // Set before decoder() below, so the decoder is made with this name.
        imageName = "inline" + imageCount;
        // named by the index of its operator
        collect("ID" + tokenCount, imageName, decoder().decode(image, null, DecoderBase.decodeStream(image, raw), null));
        // Skips EI itself, clamped because a missing EI gives ei == data.length.
        return Math.min(data.length, ei + 2);
    }

    /** position of the EI that ends inline data: EI after white space, followed by white space or the end */
    private static int findEndImage(final byte[] data, final int from) {
        // Starts at 1 or later because the byte before EI is read.
        for (int i = Math.max(1, from); i + 1 < data.length; i++) {
            if (data[i] == 'E' && data[i + 1] == 'I' && isWhite(data[i - 1])
                    && (i + 2 == data.length || isWhite(data[i + 2]))) {
                return i;
            }
        }
        return data.length;
    }

    private static boolean isWhite(final byte b) {
        // NUL counts as white space as well.
        return b == ' ' || b == '\n' || b == '\r' || b == '\t' || b == '\f' || b == 0;
    }

    /** the inline dictionary as "<< ... >>" with its abbreviated keys written out */
    private static byte[] expandKeys(final byte[] data, final int start, final int end) {
        // Writes the dictionary back byte for byte, apart from the expanded key names and the
        // added << and >>.
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes("<<".getBytes(StandardCharsets.ISO_8859_1));
        int depth = 0;
        boolean key = true;
        int i = start;
        while (i < end) {
            final byte b = data[i];
            if (isWhite(b)) {
                out.write(b);
                i++;
                continue;
            }
            int j = i + 1;
            if (b == '/') {
                // A name runs to white space or the next delimiter.
                while (j < end && !isWhite(data[j]) && "/[]<>()".indexOf(data[j]) < 0) {
                    j++;
                }
                String name = new String(data, i + 1, j - i - 1, StandardCharsets.ISO_8859_1);
                // Only top-level keys are expanded. A value such as a colour space or filter name
                // keeps its short form even when it matches a key abbreviation.
                if (depth == 0 && key) {
                    for (final String[] pair : ABBREVIATIONS) {
                        if (pair[0].equals(name)) {
                            name = pair[1];
                        }
                    }
                }
                out.writeBytes(("/" + name).getBytes(StandardCharsets.ISO_8859_1));
                if (depth == 0) {
                    // At the top level, names alternate between key and value. This is how a name
                    // value is told from the next key.
                    key = !key;
                }
                i = j;
                continue;
            }
            // Both [ and << open a level, and only a << pair is consumed as two bytes. A lone < is
            // a hex string and is copied as a token.
            if (b == '[' || b == '<' && j < end && data[j] == '<') {
                depth++;
                if (b == '<') {
                    j++;
                }
            } else if (b == ']' || b == '>' && j < end && data[j] == '>' && depth > 0) {
                depth--;
                if (b == '>') {
                    j++;
                }
                if (depth == 0) {
                    // After a top-level array, dictionary, string or number, the next name is a
                    // key again.
                    key = true;
                }
            } else if (b == '(') {
                while (j < end && data[j] != ')') {
                    // A backslash skips the byte after it, so an escaped ) does not end the
                    // string.
                    j += data[j] == '\\' ? 2 : 1;
                }
                j++;
                if (depth == 0) {
                    key = true;
                }
            } else {
                while (j < end && !isWhite(data[j]) && "/[]<>()".indexOf(data[j]) < 0) {
                    j++;
                }
                if (depth == 0) {
                    key = true;
                }
            }
            // j can run past end after an escape or an unclosed string, so the copy stops at end.
            out.write(data, i, Math.min(j, end) - i);
            i = j;
        }
        out.writeBytes(">>".getBytes(StandardCharsets.ISO_8859_1));
        return out.toByteArray();
    }

}
