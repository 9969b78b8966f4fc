package com.melnodor.sb.util;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A place in an application's XML: an element, optionally one of its parameters.
 */
public class XmlLocation implements Location {
    private static final long serialVersionUID = 1L;
    private final String element;
    private final String param;

    private XmlLocation(String element, String param) {
        this.element = element;
        this.param = param;
    }

    /** The location of the node, named by its element and its name attribute, if any. */
    public static XmlLocation forNode(Node node) {
        String element = "<" + node.getNodeName();
        if (node instanceof Element && ((Element) node).hasAttribute("name")) {
            element += " name=\"" + ((Element) node).getAttribute("name") + "\"";
        }
        return new XmlLocation(element + ">", null);
    }

    public XmlLocation subLocationForParam(String paramName) {
        return new XmlLocation(element, paramName);
    }

    @Override
    public String toString() {
        return param == null ? element : element + " parameter " + param;
    }
}
