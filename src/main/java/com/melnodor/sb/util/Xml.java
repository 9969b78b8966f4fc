/*
 * Parses XML strings into DOM documents and wraps any failure in a StreamBaseException. It also
 * reads element attributes, with messages that name the element through XmlLocation. A new XPath
 * or DocumentBuilderFactory is created on every call.
 */
package com.melnodor.sb.util;

import com.melnodor.sb.StreamBaseException;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * XML parsing helpers.
 */
public final class Xml {
    /** The attribute must be present. */
    public static final int REQUIRED = 1;
    /** The attribute must be present and not empty. */
    public static final int NON_EMPTY = 2;

    private Xml() {
    }

    public static XPath getXPath() {
        return XPathFactory.newInstance().newXPath();
    }

    public static Document parseString(String xml) throws StreamBaseException {
        try {
            // Any exception, whether from builder configuration, SAX parsing or reading, becomes
            // one checked exception with the cause kept.
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        } catch (Exception e) {
            throw new StreamBaseException("Cannot parse XML: " + e.getMessage(), e);
        }
    }

    public static String attribute(Element element, String name, int flag) throws StreamBaseException {
        // hasAttribute must come first: getAttribute returns an empty string for a missing
        // attribute, so otherwise absent and empty could not be told apart.
        if (!element.hasAttribute(name)) {
            throw new StreamBaseException(XmlLocation.forNode(element) + ": missing attribute " + name);
        }
        String value = element.getAttribute(name);
        // Any flag other than NON_EMPTY, such as REQUIRED, accepts an empty value. A rejected
        // value gives a message such as <field name="price">: empty attribute type.
        if (flag == NON_EMPTY && value.isEmpty()) {
            throw new StreamBaseException(XmlLocation.forNode(element) + ": empty attribute " + name);
        }
        return value;
    }
}
