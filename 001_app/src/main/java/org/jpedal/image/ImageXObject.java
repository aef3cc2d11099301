/*
 * Draws a shading-style XObject by filling the current clip with a paint built from it. The static
 * method reads the object's raw bytes from the StreamViewer under the given label and resolves
 * them into a PdfObject. It then builds a color space and a ShadingPatternPaint from that object
 * and sets the paint as the TextMatrix fill source for one fill. That fill goes through
 * RenderTarget, after which the earlier fill is put back.
 */
package org.jpedal.image;

import pdfengine.core.graphics.shading.paint.ShadingPatternPaint;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.image.BufferedImage;

import org.jpedal.codec.DecoderBase;
import org.jpedal.codec.FontSource;
import org.jpedal.color.ColorSpaces;
import org.jpedal.color.PdfColorSpace;
import org.jpedal.objects.TextMatrix;
import org.jpedal.pdf.objects.PdfObject;
import org.jpedal.pdf.objects.ObjectReference;
import org.jpedal.pdf.ShapeArea;
import org.jpedal.parser.RenderState;
import org.jpedal.parser.StreamViewer;
import org.jpedal.clip.RenderTarget;
import org.jpedal.utils.ErrorLog;

public class ImageXObject {

    /**
     * These public size and layout fields are not read or set by drawXObject.
     */
    public int width,height,bitsPerComponent,componentCount;

    public float[] offset;

    public byte[] imageData;
    public BufferedImage image;

    public static void drawXObject(
            RenderState gs, String uconLabel, StreamViewer currentPdfFile,
            TextMatrix tm, FontSource fontSource, RenderTarget clip) {

        Shape previousClip;

        //read the image data
        byte[] data  = (byte[]) currentPdfFile.readObject(5, uconLabel);

        // If the first lookup returns null, a second lookup under the same label is tried.
        if (data== null){
            data  = (byte[]) currentPdfFile.readObject(4, uconLabel);
        }

        //wrap PDFData in object
        PdfObject xObject= new ObjectReference("1 0 R");
        xObject.setUnresolvedData(data, 878474856);
        // The bytes are attached unresolved, then parsed with the font source's object reader so
        // later getArray calls can read them.
        new DecoderBase(fontSource.getObjectReader()).readObject(xObject);

        //save current clip
        if ((previousClip = tm.getClip()) == null) {
            // With no clip set, a 65536-unit square from -32768 to 32767 on both axes is used
            // instead, so the fill covers the whole drawable area.
            previousClip = new Rectangle(-32768, -32768, 65536, 65536);
        }

        try {
            //decode the image
            PdfColorSpace decodedImage = ColorSpaces.getColorSpaceInstance(fontSource,  xObject.getArray(2087749783));

            ShadingPatternPaint decoder = new ShadingPatternPaint(xObject,decodedImage,fontSource,tm.ctm,new float[]{0,0},tm,gs);

            tm.setRenderMode(2);

            // The earlier fill is saved so the shading paint applies only to this one fill.
            PdfColorSpace previousRenderer=tm.fillColor;

            tm.fillColor=new PdfColorSpace();
            tm.fillColor.setSource(decoder);

            currentPdfFile.storeValue(1, decodedImage.getId(), "x");

            //draw using the decoder set above
            clip.applyPath(new ShapeArea(previousClip), tm, 70);

            //put old renderer back
            tm.fillColor=previousRenderer;


        } catch (Exception ex) {
            // Any failure while decoding or painting is logged with its message and not rethrown.
            ErrorLog.add("Exception: "+ex.getMessage());
        }
    }
}
