package org.jpedal.color;

import java.awt.image.BufferedImage;

import org.jpedal.codec.ImageHelper;
import org.jpedal.utils.ErrorLog;

/**
 * handle Separation colorspace
 */
public class SeparationColorSpace extends PdfColorSpace {

    /**
     * tint transform function
     */
    ColorMapping tintFunction;

    /**
     * Domain
     */
    float[] domain;

    /**
     * alternate colorspace
     */
    PdfColorSpace alternate;

    SeparationColorSpace() {

    }

    /**
     * createColorSpace for Separation
     */
    SeparationColorSpace(final ColorMapping func, final float[] domain, final PdfColorSpace alternate) {

        this.tintFunction = func;
        this.domain = domain;
        this.alternate = alternate;
        componentCount=1;
        this.setType(-2073385820);
    }

    /**
     * Generate colour Color from Separate data
     */
    @Override
    public void setColorValues(float[] value) {

        if (getLookupTable() != null) {

            value = applyLookup(value);
        }

        // Only the first component is used, and it is copied into every input the domain
        // describes.
        float chosenColor = value[0];

        int numberOfColours = 1;
        // domain holds min/max pairs, so its length divided by 2 gives the number of inputs; with
        // no domain there is 1.
        if (domain != null)
            numberOfColours = domain.length / 2;

        float[] convertedColor = new float[numberOfColours];

        for (int i = 0; i < numberOfColours; i++)
            convertedColor[i] = chosenColor; // same value for each channel

        // get color and colour Object
        convertedColor=tintFunction.map(convertedColor);
        alternate.setColorValues(convertedColor);
    }

    /**
     * store RGB values for fast processing of images etc
     */
    @Override
    public final void setRGB(final int i) {

        // The same RGB value is pushed to the alternate space, so getColor, which reads from the
        // alternate, stays consistent.
        super.setRGB(i);

        alternate.setRGB(i);

        alternate.paint=new PdfColor(i);

    }

    /**
     * convert index to integers used for Color
     */
    @Override
    public BufferedImage dataToImage(final byte[] index, final int width,final int height) {

        BufferedImage img;
        try {
            img = createImage(width, height, index);

        } catch (final Exception e) {

            // A failed conversion returns null rather than throwing, so callers must handle a
            // missing image.
            img=null;
            ErrorLog.writeLog("Couldn't convert Separation colorspace data: "+e);
        }

        return img;
    }

    /**
     * convert index to 3 colour byte for Colour
     */
    @Override
    public final byte[] dataToRGBByteArray(final byte[] index, final int width, final int height) {

        // The output is 3 bytes per pixel, for example a 4x2 image gives 24 bytes.
        int len=width*height*3;

        final byte[] newData = new byte[len];
        int count = 0;
        int i1 = 0;

        //check color type
        final int maxLen=domain.length/2;
        if(maxLen==1){ //1st version if only one value
            final int w2=width*height;
            int red, green, blue, color;
            int place = 0;
            float lastChosenColor=-1;
            for (i1 = 0; i1 < w2; i1++) {
                final float chosenColor = (index[place++] & 255) / (float) 255;

                // Runs of the same value skip the tint function and reuse the alternate's current
                // colour.
                if(lastChosenColor!=chosenColor){
                    final float[] convertedColor=tintFunction.map(new float[]{chosenColor});
                    alternate.setColorValues(convertedColor);
                }

                //add 3 bytes of color to array
                color=alternate.getColor().getRGB();
                // Only the low byte survives the casts below, so no masking is needed.
                red = (color >> 16);
                green = (color >> 8);
                blue = (color);

                newData[count++] = (byte)red;
                newData[count++] = (byte)green;
                newData[count++] = (byte)blue;

                lastChosenColor=chosenColor;
            }

        } else{ //handles more than one colour
            int place = 0;
            float[] chosenColor = new float[maxLen];
            int red, green, blue, color;
            final int w2=width*height;
            for (i1 = 0; i1 < w2; i1++) {

                //move the contents of that space into current color
                for (int i = 0; i < maxLen; i++) {

                    // Bytes are signed, so 256 is added to bring them into 0–255 before scaling to
                    // 0–1.
                    int i2=index[place++];
                    if(i2<0)
                        i2+=256;
                    chosenColor[i] = i2  / 255f;
                }

                float[] convertedColor=tintFunction.map(chosenColor);
                alternate.setColorValues(convertedColor);

                //add 3 bytes of color to array
                color=alternate.getColor().getRGB();
                red = (color >> 16);
                green = (color >> 8);
                blue = (color);

                newData[count++] = (byte)red;
                newData[count++] = (byte)green;
                newData[count++] = (byte)blue;

            }
        }
        return newData;
    }

    /**
     * wrap converted RGB data in an image
     */
    BufferedImage createImage(final int width, final int height, final byte[] index) {

        final byte[] newData = dataToRGBByteArray(index, width, height);

        final BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        img.setData(ImageHelper.createRaster(newData, width, height));

        return img;
    }

    /**
     * convert index to RGB for colour lookup etc
     */
    @Override
    public final byte[] convertIndexToRGB(final byte[] rawIndex) {

        // There are always 256 entries of 3 bytes each; entries past the supplied data stay black.
        final byte[] rgb = new byte[256 * 3];

        final int maxLen = domain.length / 2;
        final float[] chosenColor = new float[maxLen];

        int place = 0;
        int i1 = 0;

        // Trailing bytes that don't make a full entry are ignored.
        final int rawLen=rawIndex.length/maxLen;
        int len=256;
        if(rawLen<256)
            len=rawLen;

        for (int i = 0; i < len; i++) {

            //move the contents of that space into current color
            for (int j = 0; j < maxLen; j++) {

                int i2=rawIndex[place++];
                if(i2<0)
                    i2+=256;
                chosenColor[j] = i2/ 255f;

            }

            // get color and colour Object
            final float[] convertedColor=tintFunction.map(chosenColor);

            alternate.setColorValues(convertedColor);

            final int color = alternate.getColor().getRGB();
            final int red = (color >> 16);
            final int green = (color >> 8);
            final int blue = (color);

            rgb[i1] = (byte) (red);
            i1++;
            rgb[i1] = (byte) (green);
            i1++;
            rgb[i1] = (byte) (blue);
            i1++;

        }

        return rgb;
    }

    /**
     * Copy kept by q: the alternate, which holds the colour, is copied too.
     */
    @Override
    public PdfColorSpace copy() {
        final SeparationColorSpace copy = (SeparationColorSpace) super.copy();
        copy.alternate = alternate.copy();
        return copy;
    }

    /**
     * return current color as PDFcolor
     */
    @Override
    public final PdfPaint getColor() {
        return alternate.getColor();
    }
}
