package org.jpedal.builder;

import org.jpedal.codec.FontSource;
import org.jpedal.model.filter.DecodeFilter;
import org.jpedal.utils.ErrorLog;

/**
 * XFA forms are not supported: making one logs that, and nothing of the XFA is decoded or drawn.
 */
public final class XfaDecoder implements FormDecoder {

    public XfaDecoder(final FontSource reader, final DecodeFilter filter) {
        // The reader and filter are not kept; every construction logs the message again.
        ErrorLog.log("[PDF] XFA forms are not supported; the XFA content is not decoded");
    }
}
