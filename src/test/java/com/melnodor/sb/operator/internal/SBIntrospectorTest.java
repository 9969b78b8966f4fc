/*
 * Checks how SBIntrospector turns named string parameters into calls on an operator's bean
 * setters, converting each text to the property's type and applying the rules of its descriptor.
 * PlainOp has a property for each kind of value, while InfoOp is governed by InfoOpBeanInfo, whose
 * descriptors add a display name, an optional, a deprecated, an enum, a chooser and a read-only
 * property. Parameters arrive either through StandInEngine.load, which parses the params XML and
 * passes the engine as schema provider, or through setParameters with a provider that answers null
 * for every name. Rejections are expected as TypecheckException or its subclass
 * PropertyAssignmentException.
 */
package com.melnodor.sb.operator.internal;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.client.StreamBaseURI;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.StandInEngine;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.operator.parameter.HOCONConfigurationChooserPropertyDescriptor;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBBeanInfo;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class SBIntrospectorTest {
    /** A plain bean: every property is required. */
    public static class PlainOp extends Operator implements Parameterizable {
        private static final long serialVersionUID = 1L;
        /**
         * Each field is a different kind of value the params list must convert: integer, long,
         * double and boolean text, a plain string, a string array built from indexed names such as
         * cols.0, a Timestamp, a Schema given as XML text, a map built from paired map-key.N and
         * map-value.N names, and a two-dimensional array built from table-colC.R names.
         */
        private int count;
        private long big;
        private double ratio;
        private boolean flag;
        private String label;
        private String[] cols;
        private Timestamp when;
        private Schema schema;
        private Map<String, String> map;
        private String[][] table;

        public int getCount() { return count; }
        public void setCount(int count) { this.count = count; }
        public long getBig() { return big; }
        public void setBig(long big) { this.big = big; }
        public double getRatio() { return ratio; }
        public void setRatio(double ratio) { this.ratio = ratio; }
        /**
         * The boolean property is read through an is-prefixed getter, yet the load test still
         * expects the flag parameter to reach setFlag.
         */
        public boolean isFlag() { return flag; }
        public void setFlag(boolean flag) { this.flag = flag; }
        public String getLabel() { return label; }
        public void setLabel(String label) { this.label = label; }
        public String[] getCols() { return cols; }
        public void setCols(String[] cols) { this.cols = cols; }
        public Timestamp getWhen() { return when; }
        public void setWhen(Timestamp when) { this.when = when; }
        public Schema getSchema() { return schema; }
        public void setSchema(Schema schema) { this.schema = schema; }
        public Map<String, String> getMap() { return map; }
        public void setMap(Map<String, String> map) { this.map = map; }
        public String[][] getTable() { return table; }
        public void setTable(String[][] table) { this.table = table; }

        /**
         * Empty hooks: typecheck adds no checks of its own, so it cannot make a load fail.
         */
        @Override public void typecheck() { }
        @Override public void processTuple(int inputPort, Tuple theTuple) { }
    }

    /**
     * Declaration order matters: the error for an unknown mode is expected to list the constants
     * as [FAST, SAFE].
     */
    public enum Mode { FAST { }, SAFE }

    /** A bean described by its own SBBeanInfo. */
    public static class InfoOp extends Operator implements Parameterizable {
        private static final long serialVersionUID = 1L;
        /**
         * The starting values act as markers that show whether a setter ran: the tests expect
         * limit to stay -1 when it is optional and absent, and legacy to keep its marker even when
         * the deprecated parameter is given.
         */
        private String title = "unset";
        private int limit = -1;
        private String legacy = "untouched";
        private Mode mode;
        private String dataSource;

        public String getTitle() { return title; }
        public void setTitle(String title) { this.title = title; }
        public int getLimit() { return limit; }
        public void setLimit(int limit) { this.limit = limit; }
        public String getLegacy() { return legacy; }
        public void setLegacy(String legacy) { this.legacy = legacy; }
        public Mode getMode() { return mode; }
        public void setMode(Mode mode) { this.mode = mode; }
        public String getDataSource() { return dataSource; }
        public void setDataSource(String dataSource) { this.dataSource = dataSource; }
        /**
         * Read-only: there is no setVersion, and the bean info names getVersion with a null write
         * method, so both setParameters and setParameter are expected to reject a version value.
         */
        public String getVersion() { return "1.0"; }

        @Override public void typecheck() { }
        @Override public void processTuple(int inputPort, Tuple theTuple) { }
    }

    public static class InfoOpBeanInfo extends SimpleBeanInfo implements SBBeanInfo {
        @Override
        public PropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {
            // Per property: title gets the display name that getParameterName and getParameters
            // use; limit is optional; legacy is deprecated, so its value is accepted but not set;
            // mode is checked against Mode's constants; dataSource is a configuration chooser of
            // JDBC type; version is built from a read method name and no write method. Only limit
            // is marked optional, and the missing-required error is tested with title.
            return new PropertyDescriptor[] {
                new SBPropertyDescriptor("title", InfoOp.class).displayName("Display Name"),
                new SBPropertyDescriptor("limit", InfoOp.class).optional(),
                new SBPropertyDescriptor("legacy", InfoOp.class).deprecated(),
                new JavaEnumPropertyDescriptor<>("mode", InfoOp.class, Mode.class),
                new HOCONConfigurationChooserPropertyDescriptor("dataSource", InfoOp.class,
                    HOCONConfigurationChooserPropertyDescriptor.ConfigurationType.JDBC),
                new SBPropertyDescriptor("version", InfoOp.class, "getVersion", null),
            };
        }
    }

    /**
     * Names arrive out of order (cols.1 before cols.0, map-value.1 before map-value.0, table cells
     * mixed) to show that indexed values are placed by their index, not by their position in the
     * list. javaclass matches no PlainOp property and gui:x appears twice, yet loading is expected
     * to succeed, while a repeated ordinary name fails in rejectsBadParameterLists. The schema
     * value is XML escaped inside the attribute, and big carries an L suffix that must still give
     * 10.
     */
    private static final String PLAIN = "<params>"
        + "<param name='javaclass' value='x.Y'/><param name='gui:x' value='1'/><param name='gui:x' value='2'/>"
        + "<param name='count' value='7'/><param name='big' value='10L'/><param name='ratio' value='2.5'/>"
        + "<param name='flag' value='true'/><param name='label' value='hello'/>"
        + "<param name='cols.1' value='b'/><param name='cols.0' value='a'/>"
        + "<param name='when' value='2024-01-02 03:04:05'/>"
        + "<param name='schema' value=\"&lt;schema&gt;&lt;field name='p' type='double'/&gt;&lt;/schema&gt;\"/>"
        + "<param name='map-key.0' value='k1'/><param name='map-key.1' value='k2'/>"
        + "<param name='map-value.1' value='v2'/><param name='map-value.0' value='v1'/>"
        + "<param name='table-col1.0' value='1'/><param name='table-col0.0' value='a'/>"
        + "<param name='table-col0.1' value='b'/><param name='table-col1.1' value='2'/>"
        + "</params>";

    @Test
    void engineSetsEveryTypeOfPropertyFromTheParamsList() throws Exception {
        PlainOp op = new PlainOp();
        // load hands the parsed params to SBIntrospector with the engine as schema provider, then
        // runs typecheck and init, so the assertions below read what the setters stored.
        new StandInEngine(op, new StreamBaseURI("sb://localhost")).load("app.plain", PLAIN);

        assertEquals(7, op.getCount());
        assertEquals(10L, op.getBig());
        assertEquals(2.5, op.getRatio());
        assertTrue(op.isFlag());
        assertEquals("hello", op.getLabel());
        assertArrayEquals(new String[] {"a", "b"}, op.getCols());
        // A Timestamp given without milliseconds prints with a .000 suffix.
        assertEquals("2024-01-02 03:04:05.000", op.getWhen().toString());
        assertEquals("double", op.getSchema().getField("p").getType());
        // Keys and values pair by index, not by order: map-key.1 is k2 and map-value.1 is v2, so
        // k2 maps to v2 even though map-value.1 came first.
        assertEquals(Map.of("k1", "v1", "k2", "v2"), op.getMap());
        // The number after col is the column and the number after the dot is the row: table-col1.0
        // gives row 0, column 1, the value 1, and table-col0.1 gives row 1, column 0, the value b.
        assertArrayEquals(new String[][] {{"a", "1"}, {"b", "2"}}, op.getTable());
    }

    /**
     * Builds an ordered map from alternating names and values. An odd count throws
     * ArrayIndexOutOfBoundsException on the last name, and a repeated name keeps only its last
     * value, so duplicates have to be tested through parseParameters instead.
     */
    private static Map<String, String> params(String... nameValues) {
        Map<String, String> params = new LinkedHashMap<>();
        for (int i = 0; i < nameValues.length; i += 2) {
            params.put(nameValues[i], nameValues[i + 1]);
        }
        return params;
    }

    /**
     * The provider given as the second argument answers null for every schema name; InfoOp has no
     * Schema property, so no lookup result is needed.
     */
    private static InfoOp setInfo(Map<String, String> params) throws TypecheckException {
        InfoOp op = new InfoOp();
        new SBIntrospector(op).setParameters(params, name -> null);
        return op;
    }

    @Test
    void beanInfoDescriptorsGovernOptionalDeprecatedEnumAndChooserProperties() throws Exception {
        // limit is left out to exercise the optional rule, and legacy is given to exercise the
        // deprecated rule.
        InfoOp op = setInfo(params("title", "n", "legacy", "old", "mode", "SAFE", "dataSource", "db"));
        assertEquals("n", op.getTitle());
        assertEquals(-1, op.getLimit(), "optional and absent: left alone");
        assertEquals("untouched", op.getLegacy(), "deprecated: accepted, not set");
        assertEquals(Mode.SAFE, op.getMode());
        assertEquals("db", op.getDataSource());

        // A new introspector on the same operator exposes the descriptors from InfoOpBeanInfo, so
        // the chooser can be fetched by name and cast.
        SBIntrospector introspector = new SBIntrospector(op);
        HOCONConfigurationChooserPropertyDescriptor chooser = (HOCONConfigurationChooserPropertyDescriptor)
            Arrays.stream(introspector.getPropertyDescriptors()).filter(pd -> pd.getName().equals("dataSource")).findFirst().get();
        assertEquals("com.tibco.ep.streambase.configuration.jdbcdatasource", chooser.getType().toString());

        // SLOW is not a Mode constant, and the message must list the allowed names.
        TypecheckException e = assertThrows(TypecheckException.class, () -> setInfo(params("title", "n", "mode", "SLOW", "dataSource", "d")));
        assertTrue(e.getMessage().contains("[FAST, SAFE]"), e.getMessage());
        // Assigning the result to e compiles only because PropertyAssignmentException is a
        // TypecheckException; writing version, which has no setter, must fail with a read-only
        // message.
        e = assertThrows(PropertyAssignmentException.class, () -> setInfo(params("title", "n", "mode", "FAST", "dataSource", "d", "version", "2")));
        assertTrue(e.getMessage().contains("read only"), e.getMessage());

        // FAST has a body, so its class is a subclass of Mode.
        JavaEnumPropertyDescriptor<Mode> fromSet = new JavaEnumPropertyDescriptor<>("mode", InfoOp.class, EnumSet.allOf(Mode.class));
        // The descriptor takes a map from name to a list of values, plus a schema provider; built
        // from an EnumSet instead of Mode.class, it must still turn the text FAST into Mode.FAST.
        fromSet.setValue(op, new HashMap<>(Map.of("mode", List.<Object>of("FAST"))), name -> null);
        assertEquals(Mode.FAST, op.getMode());
    }

    @Test
    void readsAndWritesParametersByDisplayAndInternalName() throws Exception {
        InfoOp op = setInfo(params("title", "n", "mode", "FAST", "dataSource", "d"));
        SBIntrospector introspector = new SBIntrospector(op);
        // A display name resolves back to its internal name, and an unknown name throws.
        assertEquals("title", introspector.getParameterName("Display Name"));
        assertThrows(TypecheckException.class, () -> introspector.getParameterName("nope"));

        // setParameter converts the text to the property's type, and getParameter gives back the
        // converted value, so limit reads as the number 42.
        introspector.setParameter("limit", "42");
        assertEquals(42, introspector.getParameter("limit"));
        // getParameters keys each value by its display name, so title's value is found under
        // Display Name.
        assertEquals("n", introspector.getParameters().get("Display Name"));
        // Text that is not an integer, and a write to the read-only version, both fail as
        // TypecheckException when parameters are set one at a time.
        assertThrows(TypecheckException.class, () -> introspector.setParameter("limit", "4.2"));
        assertThrows(TypecheckException.class, () -> introspector.setParameter("version", "2"));

        PlainOp plain = new PlainOp();
        // Loading first fills every PlainOp property, so the single setParameter calls below
        // change only cols and when.
        new StandInEngine(plain, new StreamBaseURI("sb://localhost")).load("app.plain", PLAIN);
        SBIntrospector plainIntrospector = new SBIntrospector(plain);
        // A single text value for an array property is split on commas, and double quotes keep a
        // comma inside one element: x,"y,z" gives x and y,z.
        plainIntrospector.setParameter("cols", "x,\"y,z\"");
        plainIntrospector.setParameter("when", "2025-05-06 07:08:09.123");
        for (SBPropertyDescriptor pd : plainIntrospector.getPropertyDescriptors()) {
            if (pd.getName().equals("cols")) {
                assertArrayEquals(new String[] {"x", "y,z"}, pd.getValues(plain));
                // getValues gives every element of a multi-valued property, while getValue, which
                // returns one value, is expected to refuse it.
                assertThrows(TypecheckException.class, () -> pd.getValue(plain));
            } else if (pd.getName().equals("when")) {
                // A timestamp with milliseconds reads back in the same text form.
                assertEquals("2025-05-06 07:08:09.123", pd.getValue(plain));
            }
        }
    }

    @Test
    void rejectsBadParameterLists() {
        // A name given twice in the XML is rejected, and so is a param element with no name
        // attribute.
        assertThrows(TypecheckException.class, () -> SBIntrospector.parseParameters(
            "<params><param name='a' value='1'/><param name='a' value='2'/></params>"));
        assertThrows(TypecheckException.class, () -> SBIntrospector.parseParameters("<params><param value='1'/></params>"));

        // Leaving out title fails with a message that quotes the missing parameter's name.
        String required = assertThrows(TypecheckException.class, () -> setInfo(params("mode", "FAST", "dataSource", "d"))).getMessage();
        assertTrue(required.contains("Required parameter \"title\""), required);
        // A name that matches no property fails with PropertyAssignmentException, and text that
        // does not parse as the int limit fails as TypecheckException.
        assertThrows(PropertyAssignmentException.class, () -> setInfo(params("title", "n", "mode", "FAST", "dataSource", "d", "bogus", "1")));
        assertThrows(TypecheckException.class, () -> setInfo(params("title", "n", "mode", "FAST", "dataSource", "d", "limit", "ten")));
        // A map key list with no matching value list is rejected, and the message names the
        // map-value parameters it looked for.
        String keys = assertThrows(TypecheckException.class,
            () -> new SBIntrospector(new PlainOp()).setParameters(params("map-key", "k"), name -> null)).getMessage();
        assertTrue(keys.contains("\"map-value\"s not found"), keys);
    }

    @Test
    void schemaParametersResolveNamedSchemasThroughTheProvider() throws Exception {
        // A named schema with one string field s; the third argument is passed as null.
        Schema quote = SchemaUtil.createSchema("<schema><field name='s' type='string'/></schema>", ByteOrder.nativeOrder(), null);
        StandInEngine engine = new StandInEngine(new PlainOp(), new StreamBaseURI("sb://localhost"));
        engine.addNamedSchema("Quote", quote);
        // Starts from PLAIN's parsed map and edits only schema, so the other PlainOp parameters
        // stay present.
        Map<String, String> params = SBIntrospector.parseParameters(PLAIN);
        params.put("schema", "Quote");
        PlainOp op = new PlainOp();
        // The engine serves only as the schema provider and its own PlainOp is never loaded; the
        // text Quote is not schema XML, so it is looked up by name and op gets a schema equal to
        // the registered one.
        new SBIntrospector(op).setParameters(params, engine);
        assertEquals(quote, op.getSchema());

        params.put("schema", "Missing");
        String missing = assertThrows(TypecheckException.class, () -> new SBIntrospector(new PlainOp()).setParameters(params, engine)).getMessage();
        assertTrue(missing.contains("Could not find named schema"), missing);
        // Inside schema XML a field type can name a schema too: an unknown name fails, and a known
        // one, set on the earlier op, gives field q the registered Quote schema.
        params.put("schema", "<schema><field name='q' type='Missing'/></schema>");
        assertThrows(TypecheckException.class, () -> new SBIntrospector(new PlainOp()).setParameters(params, engine));
        params.put("schema", "<schema><field name='q' type='Quote'/></schema>");
        new SBIntrospector(op).setParameters(params, engine);
        assertEquals(quote, op.getSchema().getField("q").getSchema());
    }
}
