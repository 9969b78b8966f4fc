/*
 * Attaches to a property descriptor the kind of stored configuration a chooser should offer. The
 * kind is fixed at construction and read back through getType, while every other descriptor
 * behavior is inherited from SBPropertyDescriptor.
 */
package com.melnodor.sb.operator.parameter;

import java.beans.IntrospectionException;

public class HOCONConfigurationChooserPropertyDescriptor extends SBPropertyDescriptor {
    private final ConfigurationType type;

    /**
     * Set of valid configuration types to retrieve from the HOCON store
     */
    public static enum ConfigurationType {
        JDBC ("com.tibco.ep.streambase.configuration.jdbcdatasource"),
        ;

        /**
         * This is the identifier string that each constant returns from toString, so formatting a
         * constant yields this string rather than the enum constant's name.
         */
        private final String type;

        ConfigurationType(String type) {
            this.type = type;
        }

        @Override
        public String toString() {
            return type;
        }
    }

    public HOCONConfigurationChooserPropertyDescriptor(String propertyName, Class<?> beanClass, ConfigurationType type) throws IntrospectionException {
        super(propertyName, beanClass);
        this.type = type;
    }

    public ConfigurationType getType() {
        return type;
    }
}
