package org.jpedal.document.forms.rendering;

import org.jpedal.codec.FontSource;
import org.jpedal.document.forms.writer.FormWriter;
import org.jpedal.pdf.PageOffsets;

/**
 * What a form field is shown as, and the document values the shown fields are set up with.
 */
public class FormRenderer {

    /**
     * The kinds are numbered 1 to 11. They are Integer objects, so compare them with equals.
     */
    public static final Integer CHECK_BOX = 1;
    public static final Integer PUSH_BUTTON = 2;
    public static final Integer RADIO_BUTTON = 3;
    public static final Integer COMBO_BOX = 4;
    public static final Integer LIST = 5;
    public static final Integer SIGNATURE = 6;
    public static final Integer SINGLE_LINE_TEXT = 7;
    public static final Integer MULTI_LINE_TEXT = 8;
    public static final Integer SINGLE_LINE_PASSWORD = 9;
    public static final Integer MULTI_LINE_PASSWORD = 10;
    public static final Integer ANNOTATION = 11;

    private Object[] formObjects;
    private FormWriter writer;
    private PageOffsets pageInfo;
    private FontSource reader;

    /**
     * @param formObjects the AcroForm's default resources /DR and calculation order /CO
     */
    public void setup(final Object[] formObjects, final FormWriter writer, final PageOffsets pageInfo, final FontSource reader) {
        // The references are kept as given. A later setup replaces all four.
        this.formObjects = formObjects;
        this.writer = writer;
        this.pageInfo = pageInfo;
        this.reader = reader;
    }
}
