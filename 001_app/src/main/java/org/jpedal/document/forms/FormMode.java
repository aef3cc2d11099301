package org.jpedal.document.forms;

public enum FormMode {

    XFA_LEGACY,

    XFA_DYNAMIC,

    /**
     * pure AcroForms and no XFA
     */
    NON_XFA

}
