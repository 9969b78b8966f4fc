/*
 * Adapts a plain java.beans.BeanInfo to SBBeanInfo by delegating every method to the wrapped
 * instance. getPropertyDescriptorsChecked returns the same descriptors as getPropertyDescriptors
 * and throws no IntrospectionException of its own. This lets code read wrapped infos and
 * operator-supplied SBBeanInfos through one checked method.
 */
package com.melnodor.sb.operator.internal;

import com.melnodor.sb.operator.parameter.SBBeanInfo;

import java.awt.Image;
import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.EventSetDescriptor;
import java.beans.MethodDescriptor;
import java.beans.PropertyDescriptor;

/**
 * An SBBeanInfo around a plain BeanInfo.
 */
public class SBWrappedBeanInfo implements SBBeanInfo {
    private final BeanInfo beanInfo;

    /**
     * The wrapped info is stored as given. If it is null, each method throws NullPointerException
     * when called.
     */
    public SBWrappedBeanInfo(BeanInfo beanInfo) {
        this.beanInfo = beanInfo;
    }

    @Override
    public PropertyDescriptor[] getPropertyDescriptorsChecked() {
        return beanInfo.getPropertyDescriptors();
    }

    @Override
    public BeanDescriptor getBeanDescriptor() {
        return beanInfo.getBeanDescriptor();
    }

    @Override
    public EventSetDescriptor[] getEventSetDescriptors() {
        return beanInfo.getEventSetDescriptors();
    }

    @Override
    public int getDefaultEventIndex() {
        return beanInfo.getDefaultEventIndex();
    }

    @Override
    public PropertyDescriptor[] getPropertyDescriptors() {
        return beanInfo.getPropertyDescriptors();
    }

    @Override
    public int getDefaultPropertyIndex() {
        return beanInfo.getDefaultPropertyIndex();
    }

    @Override
    public MethodDescriptor[] getMethodDescriptors() {
        return beanInfo.getMethodDescriptors();
    }

    @Override
    public BeanInfo[] getAdditionalBeanInfo() {
        return beanInfo.getAdditionalBeanInfo();
    }

    @Override
    public Image getIcon(int iconKind) {
        // iconKind is one of BeanInfo's ICON_ constants. The image, or null when there is none,
        // comes straight from the wrapped info.
        return beanInfo.getIcon(iconKind);
    }
}
