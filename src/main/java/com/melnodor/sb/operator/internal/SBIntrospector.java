package com.melnodor.sb.operator.internal;

import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.operator.parameter.SBBeanInfo;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.util.CSV;
import com.melnodor.sb.util.ErrorFormatter;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Pair;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.Xml;
import com.melnodor.sb.util.XmlLocation;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 *
 * Introspector for StreamBase Operators.
 *
 */
public class SBIntrospector {
    /** Properties to ignore */
    private static final Set<String> INTERNAL_PROPERTIES = new HashSet<String>();

    static {
        // These names are never reported by the final check in setParameterValues. "javaclass" is
        // also dropped by parseParameters.
        INTERNAL_PROPERTIES.add("javaclass");
        INTERNAL_PROPERTIES.add("start:state");
    }

    //=======================================================================
    // Instance members

    /** cache all properties with write methods */
    private final Map<String, SBPropertyDescriptor> propertyMap = new LinkedHashMap<String, SBPropertyDescriptor>();

    /** keep track of deprecated properties, to avoid warnings about them */
    private final Set<String> deprecatedProperties = new HashSet<String>();

    private final Operator operator;

    /**
     * Constructor.
     *
     * @param operator operator whose parameters are inspected
     */
    public SBIntrospector(Operator operator) throws TypecheckException {
        this.operator = operator;
        // Inspection runs in the constructor, so propertyMap is complete before any other method
        // is used, and a failure prevents construction.
        inspect();
    }

    /**
     * Get the {@code SBBeanInfo} for the given {@code bean}
     *
     * @param bean bean to get the {@code SBBeanInfo} for. May implement the {@code BeanInfo} or
     *        {@code SBBeanInfo} interfaces.
     * @return the possibly constructed {@code SBBeanInfo}
     *
     * @throws IntrospectionException
     */
    public static SBBeanInfo getBeanInfo(Object bean) throws IntrospectionException {
        // An instance that already is an SBBeanInfo is used directly, a plain BeanInfo is wrapped,
        // and anything else is resolved through its class. A null bean fails with
        // NullPointerException.
        if (bean instanceof SBBeanInfo) {
            return (SBBeanInfo) bean;
        }
        if (bean instanceof BeanInfo) {
            return new SBWrappedBeanInfo((BeanInfo) bean);
        }
        return getBeanInfo(bean.getClass());
    }

    /**
     * Get the {@code BeanInfo} for the given {@code beanClass}
     *
     * <p>This method searches for a BeanInfo for the given bean class in the following order:</p>
     * <ol>
     * <li>Do not attempt to search for a BeanInfo if the class already implements {@code SBBeanInfo} or {@code BeanInfo}.
     * <li>Search for classes using the standard JavaBeans convention: first {@code beanClass.getName() + "BeanInfo"}.
     * <li>As a last resort, use the standard {@code BeanInfo} that the JVM can construct.
     * </ol>
     *
     * @param beanClass class object to get the {@code BeanInfo} for. May implement the {@code BeanInfo} or
     *        {@code SBBeanInfo} interfaces.
     * @return the possibly constructed {@code BeanInfo}
     *
     * @throws IntrospectionException
     */
    public static SBBeanInfo getBeanInfo(Class<?> beanClass) throws IntrospectionException {
        if (SBBeanInfo.class.isAssignableFrom(beanClass)) {
            return (SBBeanInfo) doGetBeanInfo(beanClass);
        }
        if (BeanInfo.class.isAssignableFrom(beanClass)) {
            return new SBWrappedBeanInfo(doGetBeanInfo(beanClass));
        }
        // Follows the JavaBeans naming convention: for a class com.x.Foo the companion is
        // com.x.FooBeanInfo, loaded through the bean's own class loader.
        String biName = beanClass.getName() + "BeanInfo";
        try {
            ClassLoader loader = beanClass.getClassLoader();
            Class<?> infoClass = Class.forName(biName, true, loader);
            if (SBBeanInfo.class.isAssignableFrom(infoClass)) {
                return (SBBeanInfo) infoClass.newInstance();
            }
            // A companion that implements neither interface fails with ClassCastException, which
            // none of the catches below handles.
            return new SBWrappedBeanInfo((BeanInfo) infoClass.newInstance());
        } catch (ClassNotFoundException e) {
            return new SBWrappedBeanInfo(doGetBeanInfo(beanClass));
        } catch (InstantiationException e) {
            return new SBWrappedBeanInfo(doGetBeanInfo(beanClass));
        } catch (IllegalAccessException e) {
            return new SBWrappedBeanInfo(doGetBeanInfo(beanClass));
        }
    }

    /**
     * Shared by all instances and threads. Entries are never removed, so each class is
     * introspected at most once as long as introspection succeeds.
     */
    private static final ConcurrentMap<Class<?>, BeanInfo> BEAN_INFO_MAP = new ConcurrentHashMap<Class<?>, BeanInfo>();

    private static BeanInfo doGetBeanInfo(Class<?> beanClassWithoutBeanInfo) throws IntrospectionException {
        try {
            // Introspector.getBeanInfo throws a checked exception, which the mapping function
            // cannot, so the exception is carried out inside an IllegalStateException and
            // unwrapped below. A function that throws leaves no entry, so a class that failed is
            // introspected again on the next call.
            return BEAN_INFO_MAP.computeIfAbsent(beanClassWithoutBeanInfo, clazz -> {
                try {
                    return Introspector.getBeanInfo(clazz);
                } catch (IntrospectionException ex) {
                    throw new IllegalStateException(ex);
                }
            });
        } catch (IllegalStateException e) {
            // Only the carried cause is restored; an IllegalStateException from any other source
            // is rethrown unchanged.
            if (e.getCause() instanceof IntrospectionException) {
                throw (IntrospectionException) e.getCause();
            }
            throw e;
        }
    }

    /**
     * @param requiredType
     * @param parameterAsString
     * @return the parameter converted to {@code requiredType}
     * @throws StreamBaseException in cases of type being of unsupported type, or parameterAsString being ill-formatted.
     */
    private static Object convertStringParameterToObject(Class<?> requiredType, String parameterAsString)
            throws StreamBaseException {
        // Types are matched exactly, so boxed types such as Integer or Boolean, and types such as
        // float, reach the final error.
        if (requiredType == String.class) {
            return parameterAsString;
        } else if (requiredType == boolean.class) {
            // Any text other than "true", ignoring case, yields false; this branch never fails.
            return Boolean.valueOf(parameterAsString);
        } else if (requiredType == double.class) {
            try {
                return Double.valueOf(parameterAsString);
            } catch (NumberFormatException e) {
                throw new StreamBaseException("Error constructing Double from \"" + parameterAsString + "\"");
            }
        } else if (requiredType == int.class) {
            try {
                return Integer.valueOf(parameterAsString);
            } catch (NumberFormatException e) {
                throw new StreamBaseException("Error constructing Integer from \"" + parameterAsString + "\"");
            }
        } else if (requiredType == long.class) {
            try {
                return Long.valueOf(parameterAsString);
            } catch (NumberFormatException e) {
                throw new StreamBaseException("Error constructing Long from \"" + parameterAsString + "\"");
            }
        } else if (requiredType == String[].class) {
            // The whole string is read as one CSV line in the default format.
            return CSV.readCSVLine(parameterAsString, CSV.DEFAULT_FORMAT);
        } else if (requiredType == Timestamp.class) {
            return Timestamp.fromString(parameterAsString);
        } else {
            throw new StreamBaseException("Unexpected type " + requiredType.getName());
        }
    }

    /**
     *
     * @param xmlString Xml parameter list from StreamBase deployed module.
     * @return map with keys of parameter names and values of parameter values
     * @throws TypecheckException
     */
    public static Map<String, String> parseParameters(String xmlString) throws TypecheckException {
        // Keeps the parameters in document order.
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();

        try {
            Document doc = Xml.parseString(xmlString);
            Element box = doc.getDocumentElement();

            // getElementsByTagName returns every descendant "param" element in document order, not
            // only the direct children.
            NodeList nl = box.getElementsByTagName("param");
            for (int i = 0; i < nl.getLength(); i++) {
                Element param = (Element) nl.item(i);

                String name = Xml.attribute(param, "name", Xml.NON_EMPTY);
                String value = Xml.attribute(param, "value", Xml.REQUIRED);
                // "javaclass" and names starting with "gui:" are dropped before the duplicate
                // check, so repeating them never fails.
                if ((!"javaclass".equals(name)) && (!name.startsWith("gui:"))) {
                    // put returns the earlier value, so a second occurrence of a name fails and is
                    // reported at that element.
                    if (params.put(name, value) != null) {
                        throw new TypecheckException(XmlLocation.forNode(param),
                            Msg.format("Duplicate parameter {0}", new Object[] {name}));
                    }
                }
            }

        } catch (StreamBaseException e) {
            throw new TypecheckException(e);
        }

        return params;
    }

    // ============================================================================
    // Initialization

    private void inspect() throws TypecheckException {
        try {
            SBBeanInfo bi = getBeanInfo(operator.getParameters());

            Msg.debug2("SBIntrospector inspecting BeanInfo class {0}", new Object[] {bi.getClass()});

            PropertyDescriptor[] descriptors = bi.getPropertyDescriptorsChecked();
            // Handled by the TypecheckException catch below and passed on unchanged.
            if (descriptors == null) {
                throw new TypecheckException("Property Descriptors could not be retrieved from operator, "
                    + "no properties will be managed.");
            } else {
                for (int i = 0; i < descriptors.length; i++) {
                    PropertyDescriptor descriptor = descriptors[i];

                    // If this property descriptor is one that we created, use it regardless of the type
                    // of the operator parameters, as we know that they are safe.
                    // Otherwise only accept properties declared directly by the parameters class;
                    // properties inherited from a parent are ignored.
                    if ((descriptor instanceof SBPropertyDescriptor)
                        || (operator.getParameters().getClass() == getDeclaringClass(descriptor))) {
                        Msg.debug2("Property: {0} type {1} class {2} pdclass {3}", new Object[] {descriptor.getName(),
                            descriptor.getPropertyType(), getDeclaringClass(descriptor), descriptor.getClass()});

                        // Deprecated names are remembered but not managed, so setParameterValues
                        // can accept them without a descriptor.
                        if (descriptor instanceof SBPropertyDescriptor
                            && ((SBPropertyDescriptor) descriptor).isDeprecated()) {
                            // skip deprecated properties, do not warn about unset properties
                            deprecatedProperties.add(descriptor.getName());
                        } else {
                            // The order of the descriptors is kept, and both
                            // getPropertyDescriptors and setParameterValues follow it.
                            propertyMap.put(descriptor.getName(),
                                makeDescriptor(descriptor, operator.getParameters().getClass()));
                        }
                    }
                }
            }
        } catch (IntrospectionException e) {
            throw new TypecheckException("Property Descriptors could not be retrieved from operator, "
                + "no properties will be managed", e);
        } catch (TypecheckException e) {
            // Rethrown as is so the catch-all below does not wrap it a second time.
            throw e;
        } catch (Throwable throwable) {
            // Any other failure, Errors included, is reported as a TypecheckException.
            throw new TypecheckException("Exception: " + throwable, throwable);
        }
    }

    // ============================================================================
    // Property getters

    /**
     * Returns all property descriptors collected during inspection.
     *
     * @return array of custom property descriptors
     */
    public SBPropertyDescriptor[] getPropertyDescriptors() {
        // Returns a new array on each call, in inspection order.
        return propertyMap.values().toArray(new SBPropertyDescriptor[propertyMap.size()]);
    }

    // ==========================================================================
    // Utilities

    /**
     * Return the given property descriptor as an SBPropertyDescriptor, wrapping it unless it already is one.
     *
     * @param pd
     * @param beanClass
     * @return SBPropertyDescriptor
     * @throws IntrospectionException
     */
    private SBPropertyDescriptor makeDescriptor(PropertyDescriptor pd, Class<?> beanClass) throws IntrospectionException {
        return pd instanceof SBPropertyDescriptor ? (SBPropertyDescriptor) pd : new SBPropertyDescriptor(pd, beanClass);
    }

    // ==========================================================================
    // Deal in display names

    /**
     * Return the internal StreamBase parameterName for the property with the given {@code displayName}.
     *
     * @throws TypecheckException if no property descriptor with the given display name is found.
     */
    public String getParameterName(String displayName) throws TypecheckException {
        for (SBPropertyDescriptor pd : propertyMap.values()) {
            // Linear scan; the first descriptor with a matching display name wins.
            if (pd.getDisplayName().equals(displayName)) {
                return pd.getName();
            }
        }
        String diagnostic =
            Msg.format("Operator {0} has no property named {1}", operator.getName(), Util.quote(displayName));
        Msg.error(diagnostic);
        throw new TypecheckException(diagnostic);
    }

    /**
     * Return the value of the given named parameter
     *
     * @param displayName the {@code displayName} of the operator property.
     */
    public Object getParameter(String displayName) throws TypecheckException {
        try {
            for (SBPropertyDescriptor pd : propertyMap.values()) {
                if (pd.getDisplayName().equals(displayName)) {
                    // The get parameter read method may throw an exception
                    Method readMethod = pd.getReadMethod();

                    // A descriptor without a read method fails here with NullPointerException,
                    // which the catch below reports. Exceptions thrown by the getter arrive
                    // wrapped in InvocationTargetException.
                    return readMethod.invoke(operator.getParameters());
                }
            }
        } catch (Exception e) {
            Msg.debug(e);
            throw new TypecheckException(MessageFormat.format("Exception: {0}", e), e);
        }

        String diagnostic =
            Msg.format("Operator {0} has no property named {1}", operator.getName(), Util.quote(displayName));
        Msg.error(diagnostic);
        throw new TypecheckException(diagnostic);
    }

    public Map<String, Object> getParameters() throws TypecheckException {
        // Keyed by display name in a HashMap, so order is not kept and properties with equal
        // display names overwrite each other.
        Map<String, Object> parameters = new HashMap<String, Object>();
        try {
            for (SBPropertyDescriptor pd : propertyMap.values()) {
                // The get parameter read method may throw an exception
                Method readMethod = pd.getReadMethod();
                Object value = readMethod.invoke(operator.getParameters());
                parameters.put(pd.getDisplayName(), value);
            }
            return parameters;
        } catch (Exception e) {
            Msg.debug(e);
            throw new TypecheckException(MessageFormat.format("Exception: {0}", e), e);
        }
    }

    /**
     * Set the value of the given parameter
     *
     * @param parameterName the internal name of the property of the operator.
     * @param parameterValueAsString the new value of the named property. Must be of a String-parsable type (boolean, double,
     *        int, long, String, String[], Timestamp)
     */
    public void setParameter(String parameterName, String parameterValueAsString) throws TypecheckException {
        try {
            Msg.debug("SBIntrospector.setParameterValues: property \"{0}\", value {1} on Operator {2}",
                new Object[] {parameterName, parameterValueAsString, operator.getName()});

            Method writeMethod = getWriteMethod(parameterName);
            // getWriteMethod guarantees exactly one parameter, so index 0 always exists. invoke
            // unboxes the converted wrapper for primitive parameters.
            Object parameterValue = convertStringParameterToObject(writeMethod.getParameterTypes()[0], parameterValueAsString);
            writeMethod.invoke(operator.getParameters(), parameterValue);
        } catch (TypecheckException e) {
            throw e;
        } catch (Exception e) {
            Msg.debug(e);
            throw new TypecheckException(Msg.format("operator: {0}: setParameter Exception: {1}", operator.getName(), e), e);
        }
    }

    private Method getWriteMethod(String parameterName) throws TypecheckException {
        // Looked up by internal name, unlike getParameter, which matches display names.
        SBPropertyDescriptor pd = propertyMap.get(parameterName);
        if (pd != null) {
            Method writeMethod = pd.getWriteMethod();
            if (writeMethod == null) {
                String diagnostic =
                    Msg.format("SBIntrospector.setParameterValues: not setting read only property {0} on Operator {1}",
                        Util.quote(parameterName), operator.getName());
                Msg.error(diagnostic);
                throw new TypecheckException(diagnostic);
            } else {
                Class<?>[] writeMethodParameterTypes = writeMethod.getParameterTypes();
                // Exactly one parameter is required because setParameter converts a single string
                // for index 0.
                if (writeMethodParameterTypes.length != 1) {
                    String diagnostic =
                        Msg.format("SBIntrospector.setParameter: For Java Operator {0}, expected write method {1} to have just one parameter, it has {2}.",
                            new Object[] {operator.getName(), writeMethod.getName(),
                                Integer.valueOf(writeMethodParameterTypes.length)});
                    Msg.error(diagnostic);
                    throw new TypecheckException(diagnostic);
                }

                assert writeMethod != null;
                return writeMethod;
            }
        } else {
            throw new TypecheckException(
                Msg.format("Unable to find property descriptor for property: {0}", new Object[] {parameterName}));
        }
    }

    /**
     *
     * @param parameters map with keys of property names and values of property values
     * @throws TypecheckException
     */
    public void setParameters(Map<String, String> parameters, SchemaUtil.SchemaProvider schemaProvider) throws TypecheckException {
        Map<String, List<Object>> params = new HashMap<String, List<Object>>();

        try {
            List<String> parts = new ArrayList<String>();
            for (Map.Entry<String, String> entry : parameters.entrySet()) {
                String name = entry.getKey();
                Object value = entry.getValue();

                Msg.debug2("SBIntrospector.setParameters: param {0} = {1}", new Object[] {name, value});

                Util.splitAtDots(parts, name);
                // Only a name that splits into exactly two parts is read as name.index, e.g.
                // "cols.2" = "x" becomes {2, "x"} under "cols". A non-numeric index throws
                // NumberFormatException, which the catch below reports.
                if (parts.size() == 2) {
                    // convert a name.index into an indexed object {index, value} stored under name
                    Msg.debug2("Found: {0}, {1}", new Object[] {parts.get(0), parts.get(1)});
                    value = new Object[] {new Integer(parts.get(1)), value};
                    name = parts.get(0);
                }
                // A plain name occurs at most once in the input map, so only indexed names gather
                // several values under one key.
                List<Object> values = params.get(name);
                if (values == null) {
                    values = new ArrayList<Object>();
                    params.put(name, values);
                }
                values.add(value);
            }

            // Order matters here. Indexed lists must be sorted and unwrapped before key/value and
            // column lists are zipped by position, and both steps must finish before values are
            // applied.
            sortMultivaluedParams(params);
            combineMapKeysAndValues(params);
            setParameterValues(params, schemaProvider);
        } catch (TypecheckException e) {
            throw e;
        } catch (Exception e) {
            Msg.debug(e);
            throw new TypecheckException("Exception setting parameters: " + ErrorFormatter.format(e), e);
        }
    }

    /*
     * Sort multi-valued params that were converted to arrays to preserve index.
     */
    private void sortMultivaluedParams(Map<String, List<Object>> params) {
        for (List<Object> values : params.values()) {
            // Every list holds at least one value, because setParameters creates a list only while
            // adding to it. The first element decides whether the list is indexed.
            if (values.get(0) instanceof Object[]) {
                // multiple values can be out of order now, rearrange them
                Collections.sort(values, new Comparator<Object>() {
                    public int compare(Object lhs, Object rhs) {
                        Integer lhsIndex = (Integer) ((Object[]) lhs)[0];
                        Integer rhsIndex = (Integer) ((Object[]) rhs)[0];

                        // Sorts in ascending order of index, and gaps collapse: indices 5, 0 and 2
                        // end up at positions 2, 0 and 1.
                        return lhsIndex.intValue() - rhsIndex.intValue();
                    }
                });

                // replace each indexed entry by its value
                ListIterator<Object> iterator = values.listIterator();
                while (iterator.hasNext()) {
                    Object[] indexed = (Object[]) iterator.next();
                    // Replaces each entry in place, keeping the list size.
                    iterator.set(indexed[1]);
                }
            }
        }
    }

    protected void combineMapKeysAndValues(Map<String, List<Object>> params) throws TypecheckException {

        final String KEY_SUFFIX = "-key";
        final String VALUE_SUFFIX = "-value";
        final String ARRAY_PATTERN = "(.*)-col([01])$";

        List<String> arrayValueListNamesToRemove = new ArrayList<String>();

        // nameToArrayValueLists maps from property name to a list of key/value pairs,
        // e.g. nameToArrayValueLists["keyMap"] might map to {("a", "1"), ("b", "2"), ("c", "3")}
        Map<String, List<Object>> nameToArrayValueLists = new HashMap<String, List<Object>>();

        class KeyAndValueLists {
            List<Object> keys;
            List<Object> values;
        }

        // nameToKeyValueLists maps from property name to a KeyAndValueLists,
        // e.g. nameToKeyValueLists["keyMap"] might map to {{"a", "b", "c"}, {"1", "2", "3"}}
        Map<String, KeyAndValueLists> nameToKeyValueLists = new HashMap<String, KeyAndValueLists>();

        for (Iterator<Map.Entry<String, List<Object>>> iter = params.entrySet().iterator(); iter.hasNext();) {
            Map.Entry<String, List<Object>> entry = iter.next();
            String fullName = entry.getKey();

            // "-key" is tested before "-value" and before the column pattern. Example:
            // "keyMap-key" = [a, b] and "keyMap-value" = [1, 2] become "keyMap" = entries a=1,
            // b=2.
            if (fullName.endsWith(KEY_SUFFIX)) {
                String name = fullName.substring(0, fullName.length() - KEY_SUFFIX.length());

                KeyAndValueLists pair = nameToKeyValueLists.get(name);
                if (pair == null) {
                    pair = new KeyAndValueLists();
                    nameToKeyValueLists.put(name, pair);
                }

                pair.keys = entry.getValue();

            } else if (fullName.endsWith(VALUE_SUFFIX)) {
                String name = fullName.substring(0, fullName.length() - VALUE_SUFFIX.length());

                KeyAndValueLists pair = nameToKeyValueLists.get(name);
                if (pair == null) {
                    pair = new KeyAndValueLists();
                    nameToKeyValueLists.put(name, pair);
                }

                pair.values = entry.getValue();

            } else if (fullName.matches(ARRAY_PATTERN)) {
                /*
                 * Aggregate the key column (-col0) and value column (-col1)
                 * into a single list of pairs before putting into the params.
                 * An element already set in a pair is kept.
                 */
                Matcher matcher = Pattern.compile(ARRAY_PATTERN).matcher(fullName);
                if (matcher.matches()) {
                    // Removal waits until after the loop because changing params while iterating
                    // its entry set would fail with ConcurrentModificationException.
                    arrayValueListNamesToRemove.add(fullName);

                    String name = matcher.group(1);
                    int col = Integer.parseInt(matcher.group(2));

                    if (col > 1)
                        throw new TypecheckException(MessageFormat.format("Invalid column index {0}, must be 0 or 1", col));

                    List<Object> list = nameToArrayValueLists.get(name);
                    if (list == null) {
                        list = new ArrayList<Object>();
                        nameToArrayValueLists.put(name, list);
                    }

                    List<Object> values = entry.getValue();
                    // Pads with nulls so the rows of both columns line up when the columns differ
                    // in length. A row present in only one column keeps null on the other side.
                    while (list.size() < values.size()) {
                        list.add(null);
                    }

                    for (int row = 0; row < values.size(); row++) {
                        @SuppressWarnings("unchecked") Pair<Object, Object> pair = (Pair<Object, Object>) list.get(row);
                        if (pair == null) {
                            pair = Pair.create((col == 0) ? values.get(row) : null, /* key */
                                (col == 1) ? values.get(row) : null); /* value */
                        } else {
                            // Each column fills only the side that is still null, so the pairs
                            // come out the same whichever of -col0 and -col1 the HashMap yields
                            // first. Example: "m-col0" = [a, b] and "m-col1" = [1, 2] give "m" =
                            // [(a, 1), (b, 2)].
                            pair = Pair.create((pair.first != null) ? pair.first : values.get(row), /* key */
                                (pair.second != null) ? pair.second : values.get(row)); /* value */
                        }
                        list.set(row, pair);
                    }
                }
            }
        }

        /* Postprocess parameters that had array values */
        for (String name : arrayValueListNamesToRemove) {
            params.remove(name);
        }
        // Added after the removals, so a combined name replaces any plain entry with the same
        // name.
        params.putAll(nameToArrayValueLists);

        /* Postprocess "key"/"value" lists to build a list of map entries */
        for (Map.Entry<String, KeyAndValueLists> entry : nameToKeyValueLists.entrySet()) {
            String name = entry.getKey();
            KeyAndValueLists pair = entry.getValue();
            List<Object> keys = pair.keys;
            List<Object> values = pair.values;

            // Each -key list needs its -value list, and each -value list needs its -key list.
            if (keys == null) {
                throw new TypecheckException("\"" + name + KEY_SUFFIX + "\"" + "s not found");
            }
            if (values == null) {
                throw new TypecheckException("\"" + name + VALUE_SUFFIX + "\"" + "s not found");
            }

            int keyCount = keys.size();

            if (keyCount != values.size()) {
                throw new TypecheckException("Number of keys doesn't match number of values");
            }

            // Duplicate keys collapse here: the last value wins at the position of the first key,
            // so the list can be shorter than keyCount.
            LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
            for (int i = 0; i < keyCount; i++) {
                map.put((String) keys.get(i), (String) values.get(i));
            }

            /* Now put map into params as list of entries */
            ArrayList<Object> list = new ArrayList<Object>();
            for (Iterator<Map.Entry<String, String>> iter2 = map.entrySet().iterator(); iter2.hasNext();) {
                list.add(iter2.next());
            }
            // The two source lists are replaced by one list of Map.Entry objects stored under the
            // base name.
            params.remove(name + KEY_SUFFIX);
            params.remove(name + VALUE_SUFFIX);
            params.put(name, list);
        }
    }

    /*
     * Now that all the parameters are set in the map, go through each
     * property descriptor and set its value from them.
     */
    private void setParameterValues(Map<String, List<Object>> params, SchemaUtil.SchemaProvider schemaProvider) throws TypecheckException
    {
        // Every writable descriptor gets setValue with the whole map, whether or not its name
        // appears in it.
        for (SBPropertyDescriptor pd : propertyMap.values()) {
            if (pd.getWriteMethod() == null) {

                Msg.debug("SBIntrospector.setParameterValues: not setting read only property {0}", new Object[] {pd.getName()});

            } else {

                Msg.debug2("SBIntrospector.setParameterValues: property {0}", new Object[] {pd.getName()});

                pd.setValue(operator.getParameters(), params, schemaProvider);
            }
        }

        /*
         * Now anything left in the params map, other than the properties we
         * explicitly ignore, should have been set by now.  If not, complain.
         */
        for (Map.Entry<String, List<Object>> entry : params.entrySet()) {
            // An entry still present here for a writable property that is neither an expression
            // nor deprecated ends at the last branch and is rejected.
            String name = entry.getKey();

            if (INTERNAL_PROPERTIES.contains(name)) {
                continue;
            }

            SBPropertyDescriptor pd = propertyMap.get(name);
            if (pd == null) {
                // Deprecated properties have no descriptor, so without this set they would be
                // reported as missing.
                if (deprecatedProperties.contains(name)) {
                    // skip deprecated properties, do not warn about unset properties
                } else {
                    throw new PropertyAssignmentException(
                        Msg.format("Could not find property descriptor for property: {0}", new Object[] {Util.quote(name)}), name,
                        (byte) 1);
                }
            } else if (pd.isExpression()) {
                // NOP.
            } else if (pd.isDeprecated()) {
                // NOP.
            } else if (pd.getWriteMethod() == null) {
                throw new PropertyAssignmentException(
                    Msg.format("Attempt to set a value on a read only property: {0}", new Object[] {Util.quote(pd.getName())}), name,
                    (byte) 3);
            } else if (!INTERNAL_PROPERTIES.contains(name) && pd.getWriteMethod() != null) {
                throw new PropertyAssignmentException(Msg.format("Unknown property {0}", new Object[] {Util.quote(name)}), name,
                    (byte) 3);
            }
        }
    }

    /**
     * Returns null when the property has no read method.
     */
    private Class<?> getDeclaringClass(PropertyDescriptor pd) {
        Method m = pd.getReadMethod();
        return (m != null) ? (m.getDeclaringClass()) : null;
    }

}
