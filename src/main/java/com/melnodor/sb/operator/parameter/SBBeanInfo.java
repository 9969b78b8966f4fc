package com.melnodor.sb.operator.parameter;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;

/**
 * A BeanInfo whose property descriptors may fail to be built. An operator's {@code FooBeanInfo}
 * implements it to hand in SBPropertyDescriptors.
 */
public interface SBBeanInfo extends BeanInfo {
    PropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException;
}
