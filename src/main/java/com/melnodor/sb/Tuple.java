/*
 * Keeps one value per schema field in a map keyed by field name, pre-filled with null in schema
 * order. getField and setField both check the name first. toString lists name=value pairs in that
 * same order.
 */
package com.melnodor.sb;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A set of values, one for each field of its schema.
 */
public class Tuple {
    private final Schema schema;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public Tuple(Schema schema) {
        this.schema = schema;
        // These null entries let checkField tell a known but unset field from an unknown one, so
        // setField with an unknown name fails instead of adding a key.
        for (Schema.Field field : schema.getFields()) {
            values.put(field.getName(), null);
        }
    }

    public Schema getSchema() {
        return schema;
    }

    public Object getField(String name) throws TupleException {
        checkField(name);
        return values.get(name);
    }

    public void setField(String name, Object value) throws TupleException {
        checkField(name);
        // No type check is done. Any object is stored, as when ExampleMain puts a String into the
        // double field price.
        values.put(name, value);
    }

    private void checkField(String name) throws TupleException {
        if (!values.containsKey(name)) {
            throw new TupleException("No field " + name + " in schema " + schema);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            // A tuple prints as, for example, symbol=IBM,price=12.5.
            sb.append(sb.length() > 0 ? "," : "").append(entry.getKey()).append('=').append(entry.getValue());
        }
        return sb.toString();
    }
}
