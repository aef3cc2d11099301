package org.jpedal.utils;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Builds XML parsers for input that comes from outside (the update check reads it from the
 * network): no DOCTYPE, no external entities or schemas.
 */
public final class XmlParserFactory {

    public DocumentBuilder createDocumentBuilder() throws ParserConfigurationException {
        final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Secure processing also caps entity expansion and other resource use.
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        // This feature name belongs to Xerces; a parser that does not know it makes setFeature
        // throw ParserConfigurationException.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
        factory.setXIncludeAware(false);
        // Entity references stay as nodes instead of being replaced by their text.
        factory.setExpandEntityReferences(false);
        return factory.newDocumentBuilder();
    }
}
