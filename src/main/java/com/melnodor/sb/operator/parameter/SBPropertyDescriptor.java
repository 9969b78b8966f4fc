/*
 * Describes one operator parameter as a JavaBeans property and moves its value between a
 * name-keyed map of parameter values and the bean's accessor methods. setValue picks a Setter
 * (from a shared static table keyed by property type, unless a subclass overrides getSetter). The
 * Setter removes the property's entry from the map, converts the entry into arguments and invokes
 * the write method. getValue and getValues go the other way through the read method. Fluent
 * methods such as optional, deprecated, mask and multiline return this so declarations can chain,
 * and display options are kept in a UIHints object.
 */
package com.melnodor.sb.operator.parameter;

import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.nio.ByteOrder;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SBPropertyDescriptor extends PropertyDescriptor {
    /**
     * Sentinel value for _expressionInputPort. Any other value, including port 0, makes
     * isExpression return true.
     */
    public static final int NOT_AN_EXPRESSION = -1;

    /**
     * Properties are required by default. A parameter missing from the map then raises a
     * TypecheckException unless optional() or setRequired(false) was called first.
     */
    private boolean _required = true;
    private boolean _deprecated = false;
    /**
     * This field is protected and nothing here assigns it, so only subclasses can mark a property
     * as an expression by storing a port index.
     */
    protected          int _expressionInputPort = NOT_AN_EXPRESSION;
    /**
     * Kept non-null, because setUIHints rejects null and the mask and multi-line accessors read
     * and write this object directly.
     */
    private       UIHints _uiHints = UIHints.create();

    /**
     * Filled once in the static block and shared by every descriptor. Lookups use the exact
     * property type, so a boxed Integer or a concrete class such as HashMap finds no entry. One
     * Setter instance serves all descriptors of its type, which is why setters receive the
     * descriptor as an argument.
     */
    private static final Map<Class<?>, Setter> SETTER_MAP;

    static {
        SETTER_MAP = new HashMap<Class<?>, SBPropertyDescriptor.Setter>();
        SETTER_MAP.put(int.class,      new IntegerSetter());
        SETTER_MAP.put(double.class,   new DoubleSetter());
        SETTER_MAP.put(long.class,     new LongSetter());
        SETTER_MAP.put(boolean.class,  new BooleanSetter());
        SETTER_MAP.put(String.class,   new StringSetter());
        SETTER_MAP.put(String[].class, new StringArraySetter());
        SETTER_MAP.put(String[][].class, new StringArrayArraySetter());
        SETTER_MAP.put(Schema.class,   new SchemaSetter());
        SETTER_MAP.put(Timestamp.class, new TimestampSetter());
        SETTER_MAP.put(Map.class,      new MapSetter());
    }

    public SBPropertyDescriptor(String propertyName, Class<?> beanClass)
            throws IntrospectionException {
        super(propertyName, beanClass);
    }

    public SBPropertyDescriptor(String propertyName, Class<?> beanClass,
                              String readMethodName, String writeMethodName)
            throws IntrospectionException {
        super(propertyName, beanClass, readMethodName, writeMethodName);
    }

    /**
     * Copy constructor(ish) for those cases where a SBPropertyDescriptor could be
     * used in place of another PropertyDescriptor (such as a FeatureDescriptor[] result
     * from a BeanInfo.getPropertyDescriptors() call)
     */
    public SBPropertyDescriptor(PropertyDescriptor pd, Class<?> beanClass)
            throws IntrospectionException {
        // Only the accessor names are carried over, and the methods are looked up again on
        // beanClass. A missing read or write method on pd is passed on as null instead of being
        // dereferenced.
        this(pd.getName(), beanClass,
             pd.getReadMethod() == null ? null : pd.getReadMethod().getName(),
             pd.getWriteMethod() == null ? null : pd.getWriteMethod().getName());
    }

    public SBPropertyDescriptor optional() {
        this._required = false;
        return this;
    }

    public SBPropertyDescriptor deprecated() {
        this._deprecated = true;
        return this;
    }

    /**
     * Flag to indicate that this property, either indicates, or must match the
     * name of, an input port at runtime.
     *
     * @return true iff a property's value indicates, or can only match the
     *         name of, a runtime input port.
     */
    public boolean isExpression() {
        return this._expressionInputPort != NOT_AN_EXPRESSION;
    }

    /**
     * If this property is an expression, there are two distinct cases. A
     * property might be used to name an existing port as one of its values (eg,
     * Map) , or the value of the property might be limited to names of ports
     * (e.g., Filter).
     *
     * In the first case, this method returns the index of the input port
     * described by this property, if that input is a "constant" input to this
     * operator (see PortInfo.inputConstants)
     *
     * In the second case, when a property's value is limited to names of input
     * ports, this setting represents the (first) port index on this operator
     * from which other properties take their values.
     */
    public int getExpressionInputPort() {
        return this._expressionInputPort;
    }

    public SBPropertyDescriptor displayName(String s) {
        this.setDisplayName(s);
        return this;
    }

    public SBPropertyDescriptor description(String s) {
        this.setShortDescription(s);
        return this;
    }

    public SBPropertyDescriptor mask() {
        this.setMaskStringDisplay(true);
        return this;
    }

    public SBPropertyDescriptor multiline(int size) {
        this.setMultiLine(size);
        return this;
    }

    public boolean isDeprecated() {
        return this._deprecated;
    }

    public void setDeprecated(boolean deprecated) {
        this._deprecated = deprecated;
    }

    /**
     * NOT the reverse of isDeprecated() - these methods just appear
     * as properties that both need getter/setter methods for the
     * using code to be able to get at the fields.  However, the purposes
     * of the flags are different.
     */
    public boolean isRequired() {
        return this._required;
    }

    public void setRequired(boolean required) {
        this._required = required;
    }
    
    /**
     * Null is refused here so that getMaskDisplay and getMultiLine can read the hint fields
     * without a check.
     */
    public SBPropertyDescriptor setUIHints(UIHints hints) {
        if (hints == null) {
            throw new NullPointerException();
        }
        this._uiHints = hints;
        return this;
    }
    
    public UIHints getUIHints() {
        return _uiHints;
    }

    public void setMaskStringDisplay(boolean mask) {
        this._uiHints.setMaskStringDisplay(mask);
    }

    public boolean getMaskDisplay() {
        return this._uiHints.maskStringDisplay;
    }

    /**
     * Sets whether this property should be displayed as a multi-line text box in the StreamBase Studio.
     * @param size The number of lines to display.
     */
    public void setMultiLine(int size) {
        this._uiHints.setNumLines(size);
    }

    public int getMultiLine() {
        return this._uiHints.numLines;
    }

    /**
     * Expression properties are skipped entirely. Their entries also stay in params, since only a
     * Setter removes entries from the map.
     */
    public void setValue(Object bean, Map<String, List<Object>> params, SchemaUtil.SchemaProvider schemaProvider) throws TypecheckException {
        if (!this.isExpression()) {
            this.getSetter().set(this, bean, params, schemaProvider);
        }
    }

    /**
     * The read method is invoked on the object returned by bean.getParameters(), not on the
     * operator itself.
     */
    public String getValue(Operator bean) throws TypecheckException {
        return this.getSetter().getValue(this, bean.getParameters());
    }

    public String[] getValues(Operator bean) throws TypecheckException {
        return this.getSetter().getValues(this, bean.getParameters());
    }

    /**
     * A property type with no entry in SETTER_MAP, including a null type, yields a
     * TypecheckException naming the property. Subclasses such as JavaEnumPropertyDescriptor
     * override this method to supply their own Setter.
     */
    protected Setter getSetter() throws TypecheckException {
        Setter s = SETTER_MAP.get(this.getPropertyType());
        if (s != null) {
            return s;
        } else {
            throw new TypecheckException(Msg.format("{0}: Unknown parameter type {1}", this.getName(), this.getPropertyType()));
        }
    }

    /**
     * Tries the exact name, then the name with its first letter lowercased, then uppercased, and
     * removes whichever key matches first. For the name "bufferSize" it tries "bufferSize" twice
     * and then "BufferSize". If both "Foo" and "foo" are present, only the first match is
     * consumed.
     */
    private List<Object> getParamValues(Map<String, List<Object>> params) {
        List<Object> vals = params.remove(this.getName());
        if (vals == null) {
            vals = params.remove(this.lcaseName());
        }
        if (vals == null) {
            vals = params.remove(this.ucaseName());
        }
        return vals;
    }

    /**
     * Math.min guards an empty name: for "" both substrings are empty and the result is "".
     */
    private String lcaseName() {
        return this.getName().substring(0, Math.min(this.getName().length(), 1)).toLowerCase()
         + this.getName().substring(Math.min(this.getName().length(), 1));
    }

    private String ucaseName() {
        return this.getName().substring(0, Math.min(this.getName().length(), 1)).toUpperCase()
         + this.getName().substring(Math.min(this.getName().length(), 1));
    }

    /**
     * set asks getArgs for the argument array and then calls the write method. A null array means
     * there is nothing to assign, so the write method is skipped and the bean keeps its current
     * value.
     */
    protected static abstract class Setter {
        public void set(SBPropertyDescriptor pd, Object bean, Map<String, List<Object>> params, SchemaUtil.SchemaProvider schemaProvider) throws TypecheckException {
            Object[] args = this.getArgs(pd, params, schemaProvider);
            if (args == null) {
                return;
            }
            try {
                pd.getWriteMethod().invoke(bean, args);
            } catch (Exception exn) {
                throw new TypecheckException("Exception calling setter method for parameter \"" +
                 pd.getName() + "\" with value \"" + args + "\" at method " + pd.getWriteMethod(), exn);
            }
        }

        public String getValue(SBPropertyDescriptor pd, Parameterizable bean) throws TypecheckException {
            try {
                // Any failure here, including a null result from the read method, reaches the
                // caller as a TypecheckException.
                return pd.getReadMethod().invoke(bean, (Object[]) null).toString();
            } catch (Exception exn) {
                throw new TypecheckException("Exception getting the value of the \"" +
                 pd.getName() + "\" property", exn);
            }
        }

        /**
         * The default multi-valued view wraps the scalar value in a one-element array.
         * Array-valued setters override this method.
         */
        public String[] getValues(SBPropertyDescriptor pd, Parameterizable bean) throws TypecheckException {
            return new String[] { this.getValue(pd, bean) };
        }

        /**
         * There are four outcomes. A missing required parameter throws, and a missing optional one
         * returns null. Exactly one value is returned, cast to String. An empty list or two or
         * more values throws, so a list of ["a", "b"] reports 2 values.
         */
        protected String getSingleValue(SBPropertyDescriptor pd, Map<String, List<Object>> params) throws TypecheckException {
            List<Object> vals = pd.getParamValues(params);
            if (vals == null && pd.isRequired()) {
                throw new TypecheckException("Required parameter \"" +
                 pd.getName() + "\" has not been specified");
            } else if (vals == null) {
                return null;
            } else if (vals.size() == 1) {
                return (String) vals.get(0);
            } else {
                throw new TypecheckException("Parameter \"" + pd.getName() + "\" is a scalar type \"" +
                 pd.getPropertyType() + "\", but " + vals.size() + "\" values were specified");
            }
        }

        protected abstract Object[] getArgs(SBPropertyDescriptor pd, Map<String, List<Object>> params, SchemaUtil.SchemaProvider schemaProvider) throws TypecheckException;
    }

    protected static abstract class SingleValueSetter extends Setter {
        @Override
        protected Object[] getArgs(SBPropertyDescriptor pd, Map<String, List<Object>> params, SchemaUtil.SchemaProvider schemaProvider) throws TypecheckException {
            // A null value means an optional parameter was absent, and it returns before parsing,
            // so parseArgs always receives a non-null string.
            String val = this.getSingleValue(pd, params);
            return val == null ? null : this.parseArgs(pd, val, schemaProvider);
        }

        protected abstract Object[] parseArgs(SBPropertyDescriptor pd, String val, SchemaUtil.SchemaProvider schemaProvider) throws TypecheckException;
    }

    private static class IntegerSetter extends SingleValueSetter {
        @Override
        protected Object[] parseArgs(SBPropertyDescriptor pd, String val, SchemaUtil.SchemaProvider schemaProvider) throws TypecheckException {
            try {
                // Empty text counts as not given and returns null, so the write method is skipped.
                // Text that does not parse, such as "12x" or "3000000000" (which overflows int),
                // becomes a TypecheckException.
                if (Util.isEmpty(val)) {
                    return null;
                } else {
                    return new Object[] { Integer.parseInt(val) };
                }
            } catch (Exception exn) {
                throw new TypecheckException("Exception converting parameter \"" + pd.getName() +
                 "\" with value \"" + val + "\" to an integer");
            }
        }
    }

    private static class DoubleSetter extends SingleValueSetter {
        @Override
        protected Object[] parseArgs(SBPropertyDescriptor pd, String val, SchemaUtil.SchemaProvider schemaProvider) throws TypecheckException {
            try {
                // Same rule as the integer case: empty text leaves the property unset, and text
                // Double.valueOf rejects becomes a TypecheckException.
                if (Util.isEmpty(val)) {
                    return null;
                } else {
                    return new Object[] { Double.valueOf(val) };
                }
            } catch (Exception exn) {
                throw new TypecheckException("Exception converting parameter \"" + pd.getName() +
                 "\" with value \"" + val + "\" to a double");
            }
        }
    }

    private static class LongSetter extends SingleValueSetter {
        @Override
        protected Object[] parseArgs(SBPropertyDescriptor pd, String val, SchemaUtil.SchemaProvider schemaProvider) throws TypecheckException {
            try {
                // Empty text leaves the property unset. Otherwise the text passes through
                // Util.stripTrailingL before Long.parseLong, and any failure is rewrapped.
                if (Util.isEmpty(val)) {
                    return null;
                } else {
                    return new Object[] { Long.parseLong(Util.stripTrailingL(val)) };
                }
            } catch (Exception exn) {
                throw new TypecheckException("Exception converting parameter \"" + pd.getName() +
                 "\" with value \"" + val + "\" to a long");
            }
        }
    }

    private static class BooleanSetter extends SingleValueSetter {
        @Override
        protected Object[] parseArgs(SBPropertyDescriptor pd, String val, SchemaUtil.SchemaProvider schemaProvider) throws TypecheckException {
            try {
                if (Util.isEmpty(val)) {
                    return null;
                }
                // Boolean.valueOf never throws: only "true", in any letter case, gives true, so
                // "yes" or "1" gives false.
                return new Object[] { Boolean.valueOf(val) };
            } catch (Exception exn) {
                throw new TypecheckException("Exception converting parameter \"" + pd.getName() +
                 "\" with value \"" + val + "\" to a boolean");
            }
        }
    }

    private static class StringSetter extends SingleValueSetter {
        @Override
        protected Object[] parseArgs(SBPropertyDescriptor pd, String val, SchemaUtil.SchemaProvider schemaProvider) throws TypecheckException {
            // The text is passed through unchanged, so, unlike the numeric setters, an empty
            // string is still assigned.
            return new Object[] { val };
        }
    }
    
    private static class TimestampSetter extends SingleValueSetter {
        @Override
        protected Object[] parseArgs(SBPropertyDescriptor pd, String val, 
                SchemaUtil.SchemaProvider schemaProvider) throws TypecheckException {
            try {
                // Empty text leaves the property unset, and any other text goes to
                // Timestamp.fromString, whose failures are rewrapped as TypecheckException.
                if (Util.isEmpty(val)) {
                    return null;
                } else {
                    return new Object[] { Timestamp.fromString(val) };
                }
            } catch (Exception exn) {
                throw new TypecheckException("Exception converting parameter \"" + pd.getName() +
                 "\" with value \"" + val + "\" to a timestamp");
            }
        }
    }

    private static class StringArraySetter extends Setter {
        @Override
        protected Object[] getArgs(SBPropertyDescriptor pd, Map<String, List<Object>> params, SchemaUtil.SchemaProvider schemaProvider) throws TypecheckException {
            // Every value is copied into a String[], so the elements must be Strings. An empty
            // list gives an empty array, not null, so the write method is still called.
            List<Object> vals = pd.getParamValues(params);
            if (vals == null && pd.isRequired()) {
                throw new TypecheckException("Required parameter \"" +
                 pd.getName() + "\" has not been specified");
            }
            return vals == null ? null : new Object[] { vals.toArray(new String[vals.size()]) };
        }

        @Override
        public String getValue(SBPropertyDescriptor pd, Parameterizable bean) throws TypecheckException {
            // Array-valued properties support only getValues; the scalar view always throws.
            throw new TypecheckException("called scalar getValue on StringArray property " +
             pd.getName());
        }

        @Override
        public String[] getValues(SBPropertyDescriptor pd, Parameterizable bean) throws TypecheckException {
            try {
                return (String[]) pd.getReadMethod().invoke(bean, (Object[]) null);
            } catch (Exception exn) {
                throw new TypecheckException("Exception getting the value of the \"" +
                 pd.getName() + "\" parameter", exn);
            }
        }
    }

    private static class StringArrayArraySetter extends Setter {
        @SuppressWarnings("unchecked")
        @Override
        protected Object[] getArgs(SBPropertyDescriptor pd, Map<String, List<Object>> params, SchemaUtil.SchemaProvider schemaProvider) throws TypecheckException {
            List<Object> entries = pd.getParamValues(params);
            if (entries == null) {
                if (pd.isRequired()) {
                    throw new TypecheckException("Required parameter \"" + pd.getName() + "\" has not been specified");
                }
                return null;
            }
            // Each element must be a Map.Entry of strings and becomes one two-element row in list
            // order. For example, entries a=1 and b=2 give {{"a","1"},{"b","2"}}.
            String[][] finalResult = new String[entries.size()][2];
            int i = 0;
            for (Object entry : entries) {
                final Map.Entry<String, String> resultEntry = (Map.Entry<String, String>)entry;
                finalResult[i][0] = resultEntry.getKey();
                finalResult[i][1] = resultEntry.getValue();
                i++;
            }
            return new Object[] { finalResult };
        }

        @Override
        public String getValue(SBPropertyDescriptor pd, Parameterizable bean) throws TypecheckException {
            throw new TypecheckException("called scalar getValue on StringArrayArray property " +
                    pd.getName());
        }
    }
    
    private static class MapSetter extends Setter {
        @Override
        protected Object[] getArgs(SBPropertyDescriptor pd, Map<String, List<Object>> params, 
                SchemaUtil.SchemaProvider schemaProvider) throws TypecheckException {
            List<Object> mapEntries = pd.getParamValues(params);
            if (mapEntries == null) {
                if (pd.isRequired()) {
                    throw new TypecheckException("Required parameter \"" + pd.getName() + "\" has not been specified");
                }
                return null;
            }
            // LinkedHashMap keeps list order. A repeated key keeps its first position but takes
            // the last value, so a=1, b=2, a=3 gives {a=3, b=2}.
            final LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
            for (final Object obj : mapEntries) {
                final Map.Entry<?,?> entry = (Map.Entry<?,?>)obj;
                map.put((String) entry.getKey(), (String) entry.getValue());
            }
            return new Object[] {  map };
        }

        @Override
        public String getValue(SBPropertyDescriptor pd, Parameterizable bean) throws TypecheckException {
            throw new TypecheckException("called scalar getValue on Map<String,String> property " +
                    pd.getName());
        }
    }
    
    private static class SchemaSetter extends SingleValueSetter {
        @Override
        protected Object[] parseArgs(SBPropertyDescriptor pd, String val, SchemaUtil.SchemaProvider schemaProvider) throws TypecheckException {
            // Unlike the other parsed types, an empty schema value is an error rather than an
            // unset property.
            if (Util.isEmpty(val)) {
                throw new TypecheckException("Unable to convert parameter \"" + pd.getName() +
                    "\" to a schema.  The parameter is empty.");          
            }
            Schema res;
            // A leading '<' marks inline schema text, which is parsed with the platform's native
            // byte order. Any other text is treated as a shared schema name looked up through
            // schemaProvider, which therefore must be non-null on that path, and a null lookup
            // result is an error.
            if (val.charAt(0) == '<') {
                try {
                    res = SchemaUtil.createSchema(val, ByteOrder.nativeOrder(), schemaProvider);
                } catch (Exception exn) {
                    throw new TypecheckException("Exception converting parameter \"" + pd.getName() +
                     "\" with value \"" + val + "\" to a schema", exn);
                }
            } else {
                // This is a shared schema name
                res = schemaProvider.getNamedSchema(val);
                if (res == null) {
                    throw new TypecheckException(MessageFormat.format(
                            "Exception converting parameter \"{0}\": Could not find named schema: \"{1}\"",
                            pd.getName(), val));
                }
            }
            assert(res != null);
            return new Object[] { res };
        }
    }
}
