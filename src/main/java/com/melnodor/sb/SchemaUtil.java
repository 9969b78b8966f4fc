package com.melnodor.sb;

import com.melnodor.sb.util.Xml;

import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Builds schemas from their XML definition.
 */
public final class SchemaUtil {
    private static final List<String> SIMPLE_TYPES = Arrays.asList("int", "long", "double", "boolean", "string", "timestamp");

    /**
     * Finds schemas by name, for fields whose type names a schema.
     */
    public interface SchemaProvider {
        Schema getNamedSchema(String name);
    }

    private SchemaUtil() {
    }

    /**
     * Parses a definition such as {@code <schema><field name="price" type="double"/></schema>}.
     * The byte order is that of the tuples built on the schema; fields are typed, not laid out, here.
     *
     * @throws StreamBaseException for malformed XML, a missing attribute or an unknown type
     */
    public static Schema createSchema(String xml, ByteOrder byteOrder, SchemaProvider provider) throws StreamBaseException {
        Element root = Xml.parseString(xml).getDocumentElement();
        if (!"schema".equals(root.getTagName())) {
            throw new StreamBaseException("Expected a <schema> element, got <" + root.getTagName() + ">");
        }
        List<Schema.Field> fields = new ArrayList<>();
        NodeList nodes = root.getElementsByTagName("field");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element field = (Element) nodes.item(i);
            String name = Xml.attribute(field, "name", Xml.NON_EMPTY);
            String type = Xml.attribute(field, "type", Xml.NON_EMPTY);
            Schema nested = null;
            if (!SIMPLE_TYPES.contains(type)) {
                nested = provider == null ? null : provider.getNamedSchema(type);
                if (nested == null) {
                    throw new StreamBaseException("Unknown type " + type + " for field " + name);
                }
            }
            fields.add(new Schema.Field(name, type, nested));
        }
        return new Schema(fields);
    }
}
