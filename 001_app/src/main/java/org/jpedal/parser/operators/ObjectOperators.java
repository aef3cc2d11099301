package org.jpedal.parser.operators;

import java.nio.charset.StandardCharsets;

import org.jpedal.codec.FontSource;
import org.jpedal.color.ColorSpaces;
import org.jpedal.color.PdfColorSpace;
import org.jpedal.objects.TextMatrix;
import org.jpedal.objects.pdf.PdfArray;
import org.jpedal.parser.StreamViewer;

/**
 * The cs and CS operators: the named colour space becomes the fill or stroke colour space, with its
 * initial colour.
 */
public final class ObjectOperators {

    private ObjectOperators() {
    }

    /**
     * @param name a device space or Pattern, or the name of a /ColorSpace resource
     */
    public static void setColorSpace(final boolean isFill, final String name, final TextMatrix gs, final StreamViewer resources,
                                     final FontSource source) {
        // A /ColorSpace resource is looked up first. A name not found there is read as a device
        // space or Pattern name itself.
        byte[] value = (byte[]) resources.readObject(StreamViewer.COLORSPACE, name);
        if (value == null) {
            value = ('/' + name).getBytes(StandardCharsets.ISO_8859_1);
        }
        final PdfColorSpace colorSpace = ColorSpaces.getColorSpaceInstance(source, new PdfArray(new byte[][]{value}));
        // A pattern space looks its patterns up in the current resources.
        colorSpace.patterns = resources.patterns;
        // as it is now, before the new space: a pattern's cell starts from the colours in force when it was chosen
        colorSpace.textMatrix = new TextMatrix(gs);
        resources.storeValue(1, colorSpace.getId(), "x");
        // Only the chosen one of fill and stroke is replaced. The other keeps its space and
        // colour.
        if (isFill) {
            gs.fillColor = colorSpace;
        } else {
            gs.strokeColor = colorSpace;
        }
    }
}
