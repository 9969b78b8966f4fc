/*
 * Tests how Operator moves tuples and schemas through its ports, with the engine and without one.
 * Forwarder checks during typecheck that the field named by its required property exists, then
 * copies the input schema to output ports 0 and 1. For each tuple it sends one synchronous output
 * and a two-tuple asynchronous output, or sends error output when the price is null. The tests
 * cover delivery and error formatting, dropping while suspended, schema accessors, port counts,
 * typecheck messages, and port hints without an engine.
 */
package com.melnodor.sb.operator;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.client.StreamBaseURI;

import java.nio.ByteOrder;
import java.util.List;

import org.junit.jupiter.api.Test;

class OperatorPortsAndTuplesTest {
    /** Forwards each tuple to port 0 and, as a list, asynchronously to port 1; a null price is an error. */
    public static class Forwarder extends Operator implements Parameterizable {
        private static final long serialVersionUID = 1L;
        /**
         * The param named 'required' sets this property, and typecheck reads it.
         */
        private String required = "price";

        public String getRequired() {
            return required;
        }

        public void setRequired(String required) {
            this.required = required;
        }

        @Override
        public void typecheck() throws TypecheckException {
            // PropertyTypecheckException names the property, so the message points at "parameter
            // required".
            if (getInputSchema(0).getField(required) == null) {
                throw new PropertyTypecheckException("required", "no field " + required);
            }
            setOutputSchema(0, getInputSchema(0));
            // Setting a schema on port 1 also brings the output port count to 2.
            setOutputSchema(1, getInputSchema(0));
        }

        @Override
        public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException {
            // Both error paths are exercised: a Throwable with its port and tuple, and a plain
            // text message. The return skips forwarding.
            if (tuple.getField("price") == null) {
                sendErrorOutput(new StreamBaseException("no price"), inputPort, tuple);
                sendErrorOutput("text error");
                return;
            }
            sendOutput(0, tuple);
            // One call with a list places both tuples on port 1.
            sendOutputAsync(1, List.of(tuple, tuple));
        }
    }

    static Schema schema(String fields) throws StreamBaseException {
        // Wraps the field XML in a schema element and uses the platform's native byte order.
        return SchemaUtil.createSchema("<schema>" + fields + "</schema>", ByteOrder.nativeOrder(), null);
    }

    private static final String PARAMS = "<params><param name='required' value='price'/></params>";

    private static StandInEngine engine(Operator op, String params) throws StreamBaseException {
        StandInEngine engine = new StandInEngine(op, new StreamBaseURI("sb://localhost"));
        // The input schema is set before load because typecheck runs during load and looks for the
        // price field.
        engine.setInputSchema(0, schema("<field name='price' type='double'/>"));
        engine.load("app.fwd", params);
        return engine;
    }

    @Test
    void engineDeliversTuplesAndReceivesOutputAndErrorsPerPort() throws Exception {
        Forwarder op = new Forwarder();
        StandInEngine engine = engine(op, PARAMS);
        engine.resume();
        Tuple good = new Tuple(op.getInputSchema(0));
        good.setField("price", 3.0);
        engine.deliver(0, good);
        // A fresh tuple has a null price, so it takes the error path.
        engine.deliver(0, new Tuple(op.getInputSchema(0)));

        assertEquals(List.of(good), engine.getOutput(0));
        assertEquals(List.of(good, good), engine.getOutput(1));
        // The Throwable form is rendered as the exception's toString, then " on port N", then " at
        // tuple " and the tuple text. The text form is passed through unchanged.
        assertEquals(List.of("com.melnodor.sb.StreamBaseException: no price on port 0 at tuple price=null", "text error"),
            engine.getErrors());
        engine.shutdown();
    }

    @Test
    void errorOutputRejectsNullAndIsLoggedWithoutAnEngine() {
        Forwarder op = new Forwarder();
        // Null errors are refused. Without an engine, errors are only logged and output is dropped
        // without throwing.
        assertThrows(IllegalArgumentException.class, () -> op.sendErrorOutput((String) null));
        assertThrows(IllegalArgumentException.class, () -> op.sendErrorOutput((Throwable) null));
        assertDoesNotThrow(() -> op.sendErrorOutput("logged"));
        assertDoesNotThrow(() -> op.sendErrorOutput(new RuntimeException("logged")));
        assertDoesNotThrow(() -> op.sendOutput(0, (Tuple) null), "no engine: dropped");
    }

    @Test
    void engineDropsTuplesWhileSuspendedUnlessTheOperatorProcessesThem() throws Exception {
        Forwarder op = new Forwarder();
        StandInEngine engine = engine(op, PARAMS);
        Tuple tuple = new Tuple(op.getInputSchema(0));
        tuple.setField("price", 1.0);
        engine.resume();
        engine.suspend();
        // While suspended, the default behaviour drops the tuple. PROCESSING_TUPLES lets the next
        // tuple through even though the operator is still suspended.
        engine.deliver(0, tuple);
        assertEquals(List.of(), engine.getOutput(0));
        op.setSuspendBehavior(Operator.SuspendBehaviorStates.PROCESSING_TUPLES);
        engine.deliver(0, tuple);
        assertEquals(List.of(tuple), engine.getOutput(0));
        engine.shutdown();
    }

    @Test
    void portsAndSchemasGoThroughTheEngine() throws Exception {
        Forwarder op = new Forwarder();
        StandInEngine engine = engine(op, PARAMS);
        Schema in = op.getInputSchema(0);
        // With this engine, the plain, typecheck and runtime schema accessors return the same
        // instance for both input and output ports.
        assertSame(in, op.getTypecheckInputSchema(0));
        assertSame(in, op.getRuntimeInputSchema(0));
        assertSame(in, op.getOutputSchema(1));
        assertSame(in, op.getTypecheckOutputSchema(0));
        assertSame(in, op.getRuntimeOutputSchema(1));
        assertEquals(1, op.getInputPortCount());
        assertEquals(2, op.getOutputPortCount());
        // Only ports 0 and 1 exist.
        assertThrows(StreamBaseException.class, () -> op.sendOutput(2, new Tuple(in)), "no such port");

        TypecheckException e = assertThrows(TypecheckException.class, () -> op.setOutputSchema(0, null));
        // A null schema fails, and the message counts ports from 1, so port 0 is reported as
        // "Output port 1".
        assertEquals("<params>: Output port 1 cannot have a null schema", e.getMessage());

        // A count mismatch throws but still stores the required count, so a second call with the
        // same count passes.
        PortMismatchException mismatch = assertThrows(PortMismatchException.class, () -> op.requireInputPortCount(3));
        assertTrue(mismatch.getMessage().contains("3 input ports, but has 1"), mismatch.getMessage());
        assertEquals(3, op.getInputPortCount(), "the new count is kept");
        assertDoesNotThrow(() -> op.requireInputPortCount(3));

        Schema named = schema("<field name='s' type='string'/>");
        // Named schemas are looked up through the engine.
        engine.addNamedSchema("Named", named);
        assertSame(named, op.getNamedSchema("Named"));
    }

    @Test
    void propertyTypecheckExceptionIsLocatedAtTheProperty() {
        // Typecheck runs inside load, so asking for the missing field volume fails while the
        // engine is being built.
        TypecheckException e = assertThrows(TypecheckException.class,
            () -> engine(new Forwarder(), "<params><param name='required' value='volume'/></params>"));
        assertEquals("<params> parameter required: no field volume", e.getMessage());
    }

    @Test
    void portsWithoutAnEngine() throws Exception {
        Forwarder op = new Forwarder();
        // Negative hint counts are refused. Hints (2, 1) give two input ports.
        assertThrows(IllegalArgumentException.class, () -> op.setPortHints(-1, 0));
        assertThrows(IllegalArgumentException.class, () -> op.setPortHints(0, -1));
        op.setPortHints(2, 1);
        assertEquals(2, op.getInputPortCount());
        Schema s = schema("<field name='s' type='string'/>");
        // Setting a schema on output port 2 returns that schema and grows the output count to 3.
        assertSame(s, op.setOutputSchema(2, s));
        assertEquals(3, op.getOutputPortCount());
        // With no engine, no schemas have been set, so both lookups return null.
        assertNull(op.getInputSchema(0));
        assertNull(op.getOutputSchema(0));
        // Two input ports do not match one, so this throws, and the count then becomes 1.
        assertThrows(PortMismatchException.class, () -> op.requireInputPortCount(1));
        assertEquals(1, op.getInputPortCount());
    }
}
