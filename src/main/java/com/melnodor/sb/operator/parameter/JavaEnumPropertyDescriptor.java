/*
 * Restricts a property to the constants of one Java enum type. Each constructor hands the allowed
 * option names, as strings, to EnumPropertyDescriptor and records the enum class. getSetter then
 * supplies EnumSetter, so assignment turns the parameter text back into a constant of that class
 * before the bean's write method receives it.
 */
package com.melnodor.sb.operator.parameter;

import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Util;

import java.beans.IntrospectionException;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.EnumSet;

public class JavaEnumPropertyDescriptor<T extends Enum<T>> extends EnumPropertyDescriptor {
    private final Class<T> enumClass;

    public JavaEnumPropertyDescriptor(String propertyName, Class<?> beanClass, Class<T> enumClass)
            throws IntrospectionException {
        super(propertyName, beanClass, Util.toStrings(enumClass.getEnumConstants()));
        this.enumClass = enumClass;
    }

    @SafeVarargs
    public JavaEnumPropertyDescriptor(String propertyName, Class<?> beanClass, Class<T> enumClass, T... validOptions) 
            throws IntrospectionException {
        // An empty or absent validOptions array falls back to every constant of enumClass, so
        // calling this varargs constructor with no options behaves like the three-argument
        // constructor.
        super(propertyName, beanClass, Util.isEmpty(validOptions) 
                                       ? Util.toStrings(enumClass.getEnumConstants())
                                       : Util.toStrings(validOptions));
        this.enumClass = enumClass;
    }
    
    public JavaEnumPropertyDescriptor(String propertyName, Class<?> beanClass, EnumSet<T> valueSet) 
            throws IntrospectionException, IllegalArgumentException {
        super(propertyName, beanClass, Util.toStrings(valueSet.toArray()));
        
        // The emptiness check can only follow the super call, because that call must come first in
        // a constructor. The class is then read from the first element through getDeclaringClass,
        // which also gives the enum type for constants that have their own bodies.
        if (valueSet.size() == 0) {
            throw new IllegalArgumentException("ValueSet must not be empty");
        }
        
        this.enumClass = valueSet.iterator().next().getDeclaringClass();
    }
    
    /**
     * What enum class to use to get constants for converting a String parameter value to
     * a value
     */
    public Class<T> getEnumClass() {
        return enumClass;
    }

    @Override
    protected Setter getSetter() throws TypecheckException {
        return new EnumSetter();
    }

    private class EnumSetter extends SingleValueSetter {
        @Override
        protected Object[] parseArgs(SBPropertyDescriptor pd, String val, SchemaUtil.SchemaProvider schemaProvider) 
                throws TypecheckException {
            // extractEnum receives only enumClass, not the option list given to the constructor.
            // Its null default marks text that matched no constant, and that case becomes a
            // TypecheckException listing every constant of the class.
            T t = Util.extractEnum(enumClass, val, null);
            if (t == null) {
                throw new TypecheckException(MessageFormat.format(
                        "Invalid enumeration value for property {0}; got ''{1}'' expected: {2}",
                        getName(), val, Arrays.asList(enumClass.getEnumConstants())));
            }
            
            return new Object[]{ t };
        }
    }
}
