package com.melnodor.sb.operator.parameter;

import java.beans.IntrospectionException;

/**
 * A property whose value is one of a fixed list of options.
 */
public class EnumPropertyDescriptor extends SBPropertyDescriptor {
    private final String[] validOptions;

    public EnumPropertyDescriptor(String propertyName, Class<?> beanClass, String[] validOptions) throws IntrospectionException {
        super(propertyName, beanClass);
        this.validOptions = validOptions;
    }
}
