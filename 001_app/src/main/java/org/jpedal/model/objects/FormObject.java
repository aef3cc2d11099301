package org.jpedal.model.objects;

import org.jpedal.pdf.objects.PdfObject;

/** A form field, annotation or action dictionary. */
public class FormObject extends PdfObject {

    /**
     * Fields are named after the PDF keys they hold and stay null until set.
     */
    Integer Type;
    Integer Subtype;
    String FT;
    Integer Ff;
    Integer F;
    float[] Rect;
    String T;
    PdfObject Parent;
    byte[][] Kids;
    PdfObject AP;
    PdfObject MK;
    PdfObject A;

    /**
     * Listed among the hidden fields of PdfTypes, so it is never read as a key; -1 until
     * setFormType.
     */
    private int formType = -1;

    public FormObject(final String ref) {
        super(ref);
    }

    /** an object found under parentKey */
    public FormObject(final String ref, final int parentKey) {
        super(ref);
        setUnresolvedData(null, parentKey);
    }

    /** an object written directly inside another one, or one read by its reference */
    public FormObject(final String ref, final boolean isDirect) {
        super(ref);
        setDirect(isDirect);
    }

    public FormObject(final int ref, final int generation) {
        super(ref, generation);
    }

    @Override
    public int getObjectType() {
        // 373244477 is keyId("Form"): the bytes F o r m less 48 give 22, 63, 66 and 61.
        return 373244477; // Form
    }

    /** kind of field as set when the field was built, -1 when not known */
    public int getFormType() {
        return formType;
    }

    public void setFormType(final int formType) {
        this.formType = formType;
    }

    /** the reference of the /Parent field */
    public String getParentRef() {
        return getStringValue(1110793845);
    }
}
