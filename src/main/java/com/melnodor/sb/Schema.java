package com.melnodor.sb;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of named, typed fields.
 */
public class Schema implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * A field: its type is a simple type name (int, long, double, boolean, string, timestamp), or
     * a nested schema.
     */
    public static final class Field implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String name;
        private final String type;
        private final Schema schema;

        public Field(String name, String type, Schema schema) {
            this.name = name;
            this.type = type;
            this.schema = schema;
        }

        public String getName() {
            return name;
        }

        public String getType() {
            return type;
        }

        /** The nested schema of a tuple field, or null for a simple type. */
        public Schema getSchema() {
            return schema;
        }
    }

    private final List<Field> fields;

    public Schema(List<Field> fields) {
        this.fields = Collections.unmodifiableList(fields);
    }

    public List<Field> getFields() {
        return fields;
    }

    /** Returns the field with the given name, or null if there is none. */
    public Field getField(String name) {
        for (Field field : fields) {
            if (field.getName().equals(name)) {
                return field;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("(");
        for (Field field : fields) {
            sb.append(sb.length() > 1 ? ", " : "").append(field.getName()).append(' ').append(field.getType());
        }
        return sb.append(')').toString();
    }
}
