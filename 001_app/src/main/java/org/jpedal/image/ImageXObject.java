package org.jpedal.image;

import app.image.AbstractImageWriter;
import app.image.decode.commands.xobject.ImageDecoder;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.image.BufferedImage;

import org.jpedal.render.DecoderRenderer;
import org.jpedal.render.Renderer;
import org.jpedal.codec.FontSource;
import org.jpedal.objects.TextMatrix;
import org.jpedal.pdf.objects.PdfObject;
import org.jpedal.pdf.objects.ObjectReference;
import org.jpedal.pdf.ShapeArea;
import org.jpedal.parser.RenderState;
import org.jpedal.parser.StreamViewer;
import org.jpedal.clip.RenderTarget;
import org.jpedal.utils.ErrorLog;

public class ImageXObject {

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

        // If the first read yields nothing, the same label is read again through the second slot;
        // data can still be null after this.
        if (data== null){
            data  = (byte[]) currentPdfFile.readObject(4, uconLabel);
        }

        //wrap PDFData in object
        PdfObject xObject= AbstractImageWriter.readObject(new ObjectReference("1 0 R"),fontSource.getObjectReader(),data,878474856);

        //save current clip
        if ((previousClip = tm.getClip()) == null) {
            // With no clip set, a square from -32768 to 32768 on both axes stands in, so drawing
            // is effectively unbounded.
            previousClip = new Rectangle(-32768, -32768, 65536, 65536);
        }

        try {
            //decode the image
            Renderer decodedImage = org.jpedal.render.RendererFactory.create(fontSource,  xObject.getDictionary(2087749783));

            ImageDecoder decoder = new ImageDecoder(xObject,decodedImage,fontSource,tm.transform,new float[]{0,0},tm,gs);

            tm.setRenderMode(2);

            // Kept so the decoding renderer replaces it only for the draw below.
            Renderer previousRenderer=tm.fillColor;

            tm.fillColor=new DecoderRenderer();
            tm.fillColor.setDecoder(decoder);

            currentPdfFile.storeValue(1, decodedImage.getId(), "x");

            //draw using the decoder set above
            clip.applyPath(new ShapeArea(previousClip), tm, 70);

            //put old renderer back
            tm.fillColor=previousRenderer;


        } catch (Exception ex) {
            // Any failure is only logged by its message; the method returns normally and callers
            // get no signal.
            ErrorLog.add("Exception: "+ex.getMessage());
        }
    }
}
