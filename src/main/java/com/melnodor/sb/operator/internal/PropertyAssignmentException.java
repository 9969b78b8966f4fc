/*
 * A typecheck failure for one parameter. It stores the property name and a kind byte, exactly as
 * given, next to the message.
 */
package com.melnodor.sb.operator.internal;

import com.melnodor.sb.operator.TypecheckException;

/**
 * A parameter could not be assigned to a property.
 */
public class PropertyAssignmentException extends TypecheckException {
    private static final long serialVersionUID = 1L;
    private final String propertyName;
    private final byte kind;

    public PropertyAssignmentException(String message, String propertyName, byte kind) {
        super(message);
        this.propertyName = propertyName;
        this.kind = kind;
    }
}
