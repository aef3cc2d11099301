/*
 * Draws one annotation or form widget onto the page being decoded. drawAppearance first checks a
 * skip mode that the static initializer reads from the org.jpedal.removeForms system property. It
 * then either passes certain subtypes straight to WidgetRenderer, or it gets an appearance stream
 * from findAppearance. In that case it builds a transform from the stream's box onto the
 * annotation rectangle, sets a clip, and either decodes the stream or draws it as an image when gs
 * is set. A fresh TextMatrix replaces the PageDecoder's one for the call, and the saved one is put
 * back on every return after the swap. The matrix and clipArea fields are overwritten during each
 * call and only carry values between its steps.
 */
package org.jpedal.parser;

import java.awt.Rectangle;
import java.awt.geom.Area;
import java.awt.image.BufferedImage;
import java.util.Objects;

import app.image.AbstractImageWriter;
import org.jpedal.objects.TextMatrix;
import org.jpedal.model.TransformState;
import org.jpedal.document.forms.appearance.AppearanceBuilder;
import org.jpedal.document.forms.render.WidgetRenderer;
import org.jpedal.document.objects.AnnotationObject;
import org.jpedal.document.objects.AppearanceHelper;
import org.jpedal.pdf.objects.PdfObject;
import org.jpedal.errors.PdfException;
import org.jpedal.codec.FontSource;
import org.jpedal.io.forms.appearance.AppearanceGenerator;
import org.jpedal.o.c.mask.MaskRenderer;
import org.jpedal.utils.MatrixUtils;

/**
 * Handles rendering of PDF annotations and their appearance streams.
 * Determines which annotations should be drawn (see the org.jpedal.removeForms
 * system property) and processes their appearance streams.
 */
public final class AnnotationRenderer {

    /** Transformation matrix computed from the appearance matrix. */
    private float[][] matrix;

    /** Crop region derived from the widget bbox. */
    private Area clipArea;

    /**
     * Set once when the class loads, so changing the system property later has no effect on
     * running code.
     */
    private static FormExclusion removeMode;

    static {
        // The value must match a FormExclusion constant name exactly, including case. Enum.valueOf
        // throws IllegalArgumentException for any other text, and that makes class initialization
        // fail.
        final String property = System.getProperty("org.jpedal.removeForms");
        if (property != null && !property.isEmpty()) {
            removeMode = FormExclusion.fromName(property);
        } else {
            // A missing or empty property means every annotation is drawn.
            removeMode = FormExclusion.ExcludeNone;
        }
    }

    /**
     * Render an annotation or form field to the current page.
     *
     * @param pageDecoder current page decoder
     * @param annotation annotation to render
     * @param gs render the appearance as an image
     * @param parent widget parent
     * @throws PdfException on exception
     */
    public final void drawAppearance(final PageDecoder pageDecoder, final AnnotationObject annotation, final boolean gs, final PdfObject parent) throws PdfException {

        // In the default mode the switch is skipped entirely.
        if (removeMode != FormExclusion.ExcludeNone) {
            boolean show = true;
             switch (removeMode) {

                case ExcludeForms:
                    // In this mode any annotation whose getConstant(5668) returns something other
                    // than -1 is dropped.
                    if (annotation.getConstant(5668) != -1) {
                        show = false;
                    }
                    break;

                case ExcludeAnnotations:
                    // Both conditions must hold, so an annotation matching the first test but with
                    // 5668 set is still drawn.
                    if (annotation.getConstant(608780341) == 1044266837 && annotation.getConstant(5668) == -1) {
                        show = false;
                    }
                    break;

                case ExcludeFormsAndAnnotations:
                    // Every annotation is dropped. This is the last case, so no break is needed.
                    show = false;

            }

            if (!show) {
                return;
            }
        }
        
        //work out type

        final RenderState renderState = pageDecoder.renderState;


        // The render state's offset serves as the page number for widget drawing and for addImage
        // below.
        final int pageNum = renderState.getOffset();

        final int subtype = annotation.getConstant(1147962727);

        // These annotations are drawn entirely by WidgetRenderer, and the text matrix and graphics
        // state are left untouched.
        if (subtype == 1919840408 || "InkHighlight".equals(annotation.getName(6436))) {
            WidgetRenderer.drawWidget(annotation, pageDecoder.renderTarget, pageNum, pageDecoder.getPageObject(pageNum));
        } else {

            // The caller's matrix is kept so that every return below can put it back.
            final TextMatrix savedTrm = pageDecoder.textMatrix;
            pageDecoder.textMatrix = new TextMatrix();

            // From here on isResolved() returns true. FontLoader.loadFont reads that flag, so it
            // stops using the shared font cache and stops storing into fontsInUse.
            renderState.markResolved(true);

            //skip annotations that are not drawn
            final boolean[] flags = annotation.getFlagArray();
            // getFlagArray must return at least six entries. If any of entries 0, 1 or 5 is set,
            // or the subtype matches, nothing is drawn.
            if (flags[0] || flags[1] || flags[5] ||
                    annotation.getConstant(1147962727) == 1061176672) {
                // Restores the caller's matrix before this early return, as every later exit also
                // does.
                pageDecoder.textMatrix = savedTrm;
                return; //ignore this one and move to next
            }

            //if formobject, get stream
            PdfObject formObj = findAppearance(pageDecoder, annotation, parent, pageNum, subtype);

            // findAppearance returns null when no appearance exists. In that case it may already
            // have drawn the widget itself.
            if (formObj == null) {
                pageDecoder.textMatrix = savedTrm;
                return;
            }

            // The form's resources are read before decoding, so the fonts and objects the stream
            // refers to are available to decodeStream.
            final PdfObject FormRes = formObj.getDictionary(2004251818);

            //make sure resources are cached
            if (FormRes != null) {
                pageDecoder.readResources(FormRes, false);
            }

            final int subType = formObj.getObjectType();

            //set up the matrix to map the appearance onto the bbox
            float[] bbox = annotation.getFloatArray(573911876);

            // For object type 129 the annotation's bounding rectangle replaces the stored box,
            // taken in the order x, y, width, height.
            if (formObj != null && subType == 129) {
                final java.awt.Rectangle boundingBox = annotation.getBoundingRectangle();
                if (boundingBox != null) {
                    bbox = new float[]{boundingBox.x, boundingBox.y, boundingBox.width, boundingBox.height};
                }
            }

            // A unit box keeps later indexing from failing when no box is known.
            if (bbox == null) {
                bbox = new float[]{0, 0, 1, 1};
            }

            // Orders the corners so entry 0 ≤ entry 2 and entry 1 ≤ entry 3. For example,
            // {100,200,50,20} becomes {50,20,100,200}.
            bbox = normalizeRect(bbox);

            // Lower-left corner after ordering. It is used for translation when the form has no
            // matrix.
            final float bx = bbox[0];
            final float by = bbox[1];

            // Six values a, b, c, d, e, f. When present, they are combined with a fitting scale
            // into the matrix field.
            float[] formMatrix = formObj.getFloatArray(1145198201);

            if (formMatrix != null) {

                //make sure bbox has area
                final float[] res = formObj.getFloatArray(303185736);
                // The form's own box, defaulting to a unit box, gives the source size that the
                // scale is computed from.
                final float[] rect = normalizeRect(Objects.requireNonNullElse(res, new float[]{0, 0, 1, 1}));


                // A rotated matrix (b > 0, c < 0) is replaced by a plain translation by the
                // negated box origin. This happens only for this form type, when the parent
                // annotation sits on a different page.
                if (formMatrix[1] > 0 && formMatrix[2] < 0 && bbox[1] > 0 && bbox[3] > 0) {
                    final int aType = formObj.getConstant(1147962727);
                    if (aType == 373244477 && annotation.getParentObject() != null) {
                        // This cast assumes the parent object is an AnnotationObject.
                        final AnnotationObject stream = (AnnotationObject) annotation.getParentObject();
                        final int prevPage = stream.getPageNumber();
                        final int currentPage = annotation.getPageNumber();
                        if (prevPage != currentPage) {
                            formMatrix = new float[]{1, 0, 0, 1, -rect[0], -rect[1]};
                        }
                    }
                }

                //matrix to map one bbox to the other
                final float[][] m1 = {{formMatrix[0], formMatrix[1], 0}, {formMatrix[2], formMatrix[3], 0}, {formMatrix[4], formMatrix[5], 1}};

                // Target and source sizes are taken as absolute values, so the scale factors below
                // are never negative.
                final float newWidth = Math.abs(bbox[2] - bbox[0]);
                final float newHeight = Math.abs(bbox[3] - bbox[1]);
                final float originWidth = Math.abs(rect[2] - rect[0]);
                final float originHeight = Math.abs(rect[3] - rect[1]);

                //scale box so it will fit in rectangle
                float[] scaleWidth = {newWidth / originWidth, newHeight / originHeight};

                //swap axes for a rotated matrix
                if (formMatrix[1] != 0 && formMatrix[2] != 0) {
                    // A rotated matrix turns the source box sideways. For example, a source 20
                    // wide and 100 high into a target 200 by 20 gives scales 200/100 = 2 and 20/20
                    // = 1.
                    scaleWidth = new float[]{newWidth / originHeight, newHeight / originWidth};
                }

                // Ratios within 1% of 1 are snapped to exactly 1, so 0.995 becomes 1 and
                // near-equal boxes are not rescaled.
                if (Math.abs(1.0f - scaleWidth[0]) < 0.01) {
                    scaleWidth[0] = 1;
                }
                if (Math.abs(1.0f - scaleWidth[1]) < 0.01) {
                    scaleWidth[1] = 1;
                }

                //calculate offset to match origin
                float[] offsetOrigin = {bbox[0] - rect[0] * scaleWidth[0], bbox[1] - rect[1] * scaleWidth[1]};

                //adjust origin shift for any translation of bbox
                if (formMatrix[0] > 0 && formMatrix[3] > 0) {
                    // With both diagonal entries positive, the matrix translation and the source
                    // origin are both removed after scaling. For example, with bbox x 100, e 10,
                    // source x 5 and scale 2, the result is 100 - 20 - 10 = 70.
                    offsetOrigin = new float[]{bbox[0] - formMatrix[4] * scaleWidth[0] - rect[0] * scaleWidth[0],
                            bbox[1] - formMatrix[5] * scaleWidth[1] - rect[1] * (scaleWidth[1])};

                } else if (formMatrix[0] < 0 && formMatrix[3] < 0) {
                    // When both diagonal entries are negative, the default offset is used
                    // unchanged.
                    offsetOrigin = new float[]{bbox[0] - rect[0] * scaleWidth[0], bbox[1] - rect[1] * scaleWidth[1]};


                } else if (formMatrix[1] > 0 && formMatrix[2] < 0) { //rotated matrix
                    // In this rotation the right edge, bbox[2], is the anchor, and the source y
                    // origin shifts x.
                    offsetOrigin = new float[]{bbox[2] - formMatrix[4] * scaleWidth[0] + rect[1] * scaleWidth[0],
                            bbox[1] - formMatrix[5] * scaleWidth[1] - rect[0] * (scaleWidth[1])};

                } else if (formMatrix[1] < 0 && formMatrix[2] > 0) { //rotated matrix
                    // In the opposite rotation the lower-left corner of the target box is the
                    // anchor.
                    offsetOrigin = new float[]{bbox[0], bbox[1]};
                }

                //generate a single matrix to fit all
                final float[][] m2 = {{scaleWidth[0], 0, 0}, {0, scaleWidth[1], 0}, {offsetOrigin[0], offsetOrigin[1], 1}};

                //put together in an array
                matrix = MatrixUtils.multiply(m1, m2);

            }

            if (formMatrix != null) {
                // The clip covers the box plus 2 units in width and height. For example,
                // {50,20,100,200} gives Rectangle(50,20,52,182).
                clipArea = new Area(new Rectangle((int) (bbox[0]), (int) (bbox[1]), (int) (bbox[2] - bbox[0] + 2), (int) (bbox[3] - bbox[1] + 2)));

            } else {

                if (formObj != null) {

                    //translate by the bbox, scaled where the form bbox differs in size

                    final float[] formBBox = {0, 0, 0, 0};
                    // Uses the same two dictionary lookups and the same on/off choice as
                    // findAppearance, to find the box of the chosen appearance.
                    final PdfObject resources = annotation.getDictionary(4384);
                    final PdfObject newResource = resources == null ? null : resources.getDictionary(30);

                    if (newResource != null) {
                        final String onState = annotation.getName(4387);
                        Object[] obj = AppearanceHelper.getAppearances(annotation, pageDecoder.fontSource.getObjectReader());
                        PdfObject xObject = null;
                        // The on appearance, obj[1], is used when the annotation's 4387 name
                        // equals its on state. Otherwise the off appearance, obj[2], is used.
                        if (onState != null && onState.equals(annotation.getOnState())) {
                            xObject = (PdfObject) obj[1];
                        } else {
                            xObject = (PdfObject) obj[2];
                        }

                        if (xObject != null) {
                            // When this appearance has a box, its lower-left corner offsets the
                            // translation below. Otherwise formBBox stays all zeros.
                            final float[] FormMatrix = xObject.getFloatArray(303185736);
                            if (FormMatrix != null) {
                                final float[] tmp = normalizeRect(FormMatrix);
                                formBBox[0] = tmp[0];
                                formBBox[1] = tmp[1];
                                formBBox[2] = tmp[2];
                                formBBox[3] = tmp[3];
                            }
                        }
                    }

                    final float[] mat = formObj.getFloatArray(303185736);
                    if (mat != null) {

                        //check if we need to correct matrix
                        final float[] cropRect = normalizeRect(mat);

                        // The scale is the ratio of target to source width. For example, 200 / 100
                        // = 2. A negative result is flipped to positive.
                        float widthValue = (bbox[2] - bbox[0]) / (cropRect[2] - cropRect[0]);
                        if (widthValue < 0) {
                            widthValue = -widthValue;
                        }
                        float heightValue = (bbox[3] - bbox[1]) / (cropRect[3] - cropRect[1]);
                        if (heightValue < 0) {
                            heightValue = -heightValue;
                        }

                        // Scales by the ratios, then moves the appearance's origin onto the
                        // annotation's lower-left corner.
                        pageDecoder.textMatrix.ctm = new float[][]{{widthValue, 0, 0}, {0, heightValue, 0}, {bx - formBBox[0], by - formBBox[1], 1}};
                    } else {
                        pageDecoder.textMatrix.ctm = new float[][]{{1, 0, 0}, {0, 1, 0}, {bx, by, 1}};
                    }

                } else if (annotation.getConstant(1147962727) == 1654331) {
                    // bx equals bbox[0] and by equals bbox[1], so this translation is zero.
                    pageDecoder.textMatrix.ctm = new float[][]{{1, 0, 0}, {0, 1, 0}, {bx - bbox[0], by - bbox[1], 1}};
                } else {
                    pageDecoder.textMatrix.ctm = new float[][]{{1, 0, 0}, {0, 1, 0}, {bx, by, 1}};
                }

                // Here bbox entries 2 and 3 are passed as the rectangle's width and height.
                clipArea = new Area(new Rectangle((int) bbox[0], (int) bbox[1], (int) bbox[2], (int) bbox[3]));
            }

            // Origin for the rasterised image. With a form matrix it is the translation row of the
            // combined matrix.
            float x1 = bbox[0];
            float y1 = bbox[1];
            if (formMatrix != null) {
                // The matrix field is only set when formMatrix is non-null, so here it holds the
                // value built earlier in this same call.
                pageDecoder.textMatrix.ctm = matrix;
                x1 = pageDecoder.textMatrix.ctm[2][0];
                y1 = pageDecoder.textMatrix.ctm[2][1];
            }

            final Area clip = AbstractImageWriter.expandArea(clipArea);

            // Read before the graphics state changes, and used only when gs is false.
            final byte[] fixedStream = formObj.getDecodedStream();
            TransformState gsA = null;

            if (clip != null) {
                // The text matrix gets its own copy of the expanded clip.
                pageDecoder.textMatrix.setClip(new Area(clip)); //set clip area from shape
            }

            //save state
            pageDecoder.renderTarget.updateGraphicsState(pageDecoder.textMatrix, null, false);

            //put graphics state on stack
            gsA = pageDecoder.textMatrix.getTransformState();
            //setup state
            pageDecoder.textMatrix.setTransformState(new TransformState());

            // When gs is set, the form is rendered to an image and added as one picture instead of
            // being decoded into the page.
            if (gs) {
                final int bboxWidth = (int) (bbox[2] - bbox[0]);
                final int bboxHeight = (int) (bbox[3] - bbox[1]);
                // A box with zero or negative integer width or height draws nothing, but the state
                // is still restored below.
                if (bboxWidth > 0 && bboxHeight > 0) {

                    final BufferedImage newImage = MaskRenderer.renderForm(formObj, 0, bboxWidth, bboxHeight, pageDecoder.fontSource, pageDecoder.displaySize, pageDecoder.transparency);

                    final int width = newImage.getWidth();
                    final int height = newImage.getHeight();

                    //set scaling to use image size
                    pageDecoder.textMatrix.ctm = new float[][]{{width / 4, 0, 0}, {0, height / 4, 0}, {0, 0, 1}};

                    //set correct x/y as scale added
                    pageDecoder.textMatrix.x = x1;
                    // The origin is written both to x/y and to the translation row of ctm.
                    pageDecoder.textMatrix.y = y1;
                    pageDecoder.textMatrix.ctm[2][0] = x1;
                    pageDecoder.textMatrix.ctm[2][1] = y1;

                    //render image
                    int ID = -2;
                    // The image ID passed to addImage is -3 for transparent annotations and -2
                    // otherwise.
                    if (annotation.hasTransparency()) {
                        ID = -3;
                    }
                    pageDecoder.renderTarget.addImage(renderState.getOffset(), newImage, pageDecoder.textMatrix, false, annotation.getObjectRef(), ID);

                }
            } else if (fixedStream != null) {

                //render as stream
                pageDecoder.decodeStream(fixedStream, false, false);
            }

            //clear custom clip
            pageDecoder.textMatrix.setClip((Area) null);

            //reset state
            pageDecoder.renderTarget.updateGraphicsState(pageDecoder.textMatrix, null, true);

            //restore graphics state
            pageDecoder.textMatrix = savedTrm;
            pageDecoder.textMatrix.setTransformState(gsA);

        }
    }

    /**
     * Swaps entries in the given array itself and returns that same array. It needs at least four
     * entries.
     */
    private static float[] normalizeRect(final float[] in) {
        if (in[1] > in[3]) {
            final float tmp1 = in[1];
            in[1] = in[3];
            in[3] = tmp1;
        }
        if (in[0] > in[2]) {
            final float tmp1 = in[0];
            in[0] = in[2];
            in[2] = tmp1;
        }
        return in;
    }

    /**
     * Find the form XObject for this annotation's appearance stream.
     *
     * @param annotation the annotation to find appearance for
     * @param parent widget parent
     * @return the appearance XObject, or null if not found
     */
    private static PdfObject findAppearance(final PageDecoder pageDecoder, final AnnotationObject annotation, final PdfObject parent, final int pageNum, final int subtype) {
        final FontSource fontSource = pageDecoder.fontSource;
        PdfObject xObject = null;

        final PdfObject apDict = annotation.getDictionary(4384);
        final PdfObject n;

        // Looks for a 30 entry in the appearance dictionary or a 25 entry under 7451, and then
        // picks the on or off appearance as drawAppearance does.
        if ((n = apDict.getDictionary(30)) != null || annotation.getDictionary(7451).getDictionary(25) != null)
         {
            final String onState = annotation.getName(4387);
            Object[] obj = AppearanceHelper.getAppearances(annotation, fontSource.getObjectReader());
            if (onState != null && onState.equals(annotation.getOnState())) {
                xObject = (PdfObject) obj[1];
            } else {
                xObject = (PdfObject) obj[2];
            }
        }

        if (xObject != null) {
            final byte[] stream = xObject.getDecodedStream();

            if (stream != null) {

                // Decoded with the platform default charset, only to search for operator text.
                final String s = new String(stream);
                //Lastly check for Tx case of correct stream
                final String value = annotation.getTextValue(38);

                // A marked-content stream with no text block, for a field that has a value, is
                // discarded so the value path below builds one. For example, "/Tx BMC EMC" with
                // the value "abc" is dropped.
                if (!s.isEmpty() && s.contains("BMC") && !s.contains("BT") && value != null && !value.isEmpty()) {
                    xObject = null;
                }
            }
        } else {
            //generate appearance if none found

            AppearanceGenerator.generate(annotation, pageDecoder.fontSource);
            // The method calls itself again only when the generator left a 30 appearance with a
            // positive length and a decoded stream. That call finds it in the first branch, so the
            // recursion stops.
            if (annotation.getDictionary(4384) != null && annotation.getDictionary(4384).getDictionary(30) != null && annotation.getDictionary(4384).getDictionary(30).getInt(1043816557) > 0 && annotation.getDictionary(4384).getDictionary(30).getDecodedStream() != null) {

                xObject = findAppearance(pageDecoder, annotation, parent, pageNum, subtype);
            }
        }

        if (xObject == null) {

            final String value = annotation.getTextValue(38);

            final byte[] eSig = annotation.getByteArray(5137);

            // These bytes, when present, become the stream of a built appearance.
            if (eSig != null) {
                final AppearanceBuilder eSigRef = new AppearanceBuilder(annotation, 0, fontSource, parent);

                // With no value, or a simple path, the built appearance has its stream replaced by
                // the 5137 bytes. Otherwise the builder is given the text value.
                if (value == null || value.isEmpty() || AppearanceHelper.isSimplePath(annotation)) {
                    xObject = eSigRef.build();
                    xObject.setDecodedStream(eSig);
                } else {

                    eSigRef.setValue(value);
                    xObject = eSigRef.build();
                }
            }

            // Nothing was found or built, so a widget of this subtype is drawn directly. The null
            // result then makes drawAppearance return early.
            if (xObject == null && eSig == null && subtype == 607471684) {
                WidgetRenderer.drawWidget(annotation, pageDecoder.renderTarget, pageNum, pageDecoder.getPageObject(pageNum));
            }
        }

        if (xObject != null) {
            // The object is read through the font source before the caller uses its dictionaries
            // and stream.
            fontSource.readObject(xObject);
        }

        return xObject;
    }

}
