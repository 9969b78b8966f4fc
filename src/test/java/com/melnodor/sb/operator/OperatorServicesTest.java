/*
 * Tests the services an Operator reaches through its engine: expression evaluation and dynamic
 * variables, class-path resources, scheduled runnables, configuration blocks, data sources,
 * tables, capture schemas, the lock, storage and isolation enums, the runtime environment with its
 * executors, unmanaged threads and shared objects, the data directory, and artifact managers.
 * JUnit creates a new instance for each test method, so every test gets a fresh Plain and engine.
 * Most tests configure the engine and then load at "app.svc". The rest never load, and check the
 * answers given when no engine is attached.
 */
package com.melnodor.sb.operator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.client.StreamBaseURI;
import com.melnodor.sb.util.Path;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.xml.xpath.XPathExpressionException;

import org.junit.jupiter.api.Test;

public class OperatorServicesTest {
    /**
     * Does nothing in typecheck or processTuple, so only inherited Operator services are
     * exercised. Other test classes reuse it.
     */
    public static class Plain extends Operator implements Parameterizable {
        private static final long serialVersionUID = 1L;

        @Override
        public void typecheck() {
        }

        @Override
        public void processTuple(int inputPort, Tuple theTuple) {
        }
    }

    private final Plain op = new Plain();
    /**
     * Each test gets its own engine, so settings made in one test do not reach another.
     */
    private final StandInEngine engine = new StandInEngine(op, new StreamBaseURI("sb://localhost:10000"));

    private void load() throws StreamBaseException {
        engine.load("app.svc", "<params/>");
    }

    @Test
    void evaluatesFieldsAndDynamicVariablesThroughTheEngine() throws Exception {
        // The dynamic variable schema must be set before load to be in place for the operator.
        engine.setDynvarsSchema(OperatorPortsAndTuplesTest.schema("<field name='limit' type='int'/>"));
        load();
        op.setDynamicVariable("limit", 5);
        assertEquals(5, op.getDynamicVariables().getField("limit"));
        assertSame(op.getDynamicVariables().getSchema(), op.getDynamicVariablesSchema());
        // "nope" is not in the dynamic variable schema, so setting it fails.
        assertThrows(TupleException.class, () -> op.setDynamicVariable("nope", 1));

        Tuple ctx = new Tuple(OperatorPortsAndTuplesTest.schema("<field name='price' type='double'/>"));
        ctx.setField("price", 2.5);
        // evaluate returns a string and resolves both a field of the context tuple and a dynamic
        // variable. The arithmetic expression throws here.
        assertEquals("2.5", op.evaluate("price", ctx));
        assertEquals("5", op.evaluate("limit", ctx));
        assertThrows(StreamBaseException.class, () -> op.evaluate("price * 2", ctx));
    }

    @Test
    void readsResourcesFromTheOperatorsClassPath() throws Exception {
        load();
        // A resource name with or without a leading slash reaches the same class-path file,
        // whether read as a stream or as a File.
        String contents = new String(op.getResourceContents("logback-test.xml").readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(contents.contains("<configuration>"));
        assertEquals(contents, Files.readString(op.getResourceFile("/logback-test.xml").toPath()));
        assertThrows(ResourceNotFoundException.class, () -> op.getResourceContents("missing.txt"));
        assertThrows(ResourceNotFoundException.class, () -> op.getResourceFile("missing.txt"));
    }

    @Test
    void schedulesRunnablesThatCanBeCancelled() throws Exception {
        load();
        CountDownLatch ran = new CountDownLatch(1);
        // The first runnable is due in 20 ms and the test waits up to five seconds for it. The
        // cancelled one must not run within 300 ms.
        op.scheduleRunnable(new Date(System.currentTimeMillis() + 20), ran::countDown);
        assertTrue(ran.await(5, TimeUnit.SECONDS));
        CountDownLatch cancelled = new CountDownLatch(1);
        op.scheduleRunnable(new Date(System.currentTimeMillis() + 100), cancelled::countDown).cancel();
        assertFalse(cancelled.await(300, TimeUnit.MILLISECONDS));
    }

    @Test
    void configurationDataSourcesTablesCaptureAndLock() throws Exception {
        // Configuration, data source, table and capture schema are all given to the engine before
        // load.
        engine.setConfiguration("<conf><op name='a'/><op name='b'/></conf>");
        engine.addDataSource("db", "jdbc:h2:mem:services");
        TableAccessor table = new TableAccessor() { };
        engine.addTable("T", table);
        Schema capture = OperatorPortsAndTuplesTest.schema("<field name='c' type='long'/>");
        engine.addCaptureSchema("in", 1, capture);
        load();

        // The XPath /conf/op matches both op elements in the configuration.
        assertEquals(2, op.getOperatorConfigurationAccessor().getConfigurationBlocksAsXML("/conf/op").getLength());
        // The data source is an in-memory H2 database. try-with-resources closes the connection
        // and result set.
        try (Connection c = op.getDataSourceConnection("db"); ResultSet rs = c.createStatement().executeQuery("SELECT 6*7")) {
            assertTrue(rs.next());
            assertEquals(42, rs.getInt(1));
        }
        assertThrows(StreamBaseException.class, () -> op.getDataSourceConnection("other"));
        assertSame(table, op.getTableAccessor("T"));
        assertThrows(StreamBaseException.class, () -> op.getTableAccessor("U"));
        assertSame(capture, op.getSchemaForCapture("in", 1));
        // Asking twice for the same schema returns the same transformer. A schema with no capture
        // registration throws.
        assertSame(op.getTupleCaptureTransformer(capture), op.getTupleCaptureTransformer(capture));
        assertThrows(StreamBaseException.class, () -> op.getTupleCaptureTransformer(new Schema(List.of())));
        assertSame(op.getLock(), op.getLock());
        // isRuntime turns true once an engine has loaded the operator.
        assertTrue(op.isRuntime());
    }

    @Test
    void storageMethodAndIsolationLevelAreTranslatedToThePublicEnums() throws Exception {
        // The engine takes the client.internal enums, and the operator reports the
        // operator-package constants of the same name.
        engine.setStorageMethod(com.melnodor.sb.client.internal.StorageMethod.TRANSACTIONAL_MEMORY);
        engine.setTransactionIsolationLevel(com.melnodor.sb.client.internal.TransactionIsolationLevel.READ_COMMITTED);
        load();
        assertEquals(StorageMethod.TRANSACTIONAL_MEMORY, op.getStorageMethod());
        assertEquals(TransactionIsolationLevel.READ_COMMITTED, op.getTransactionIsolationLevel());
    }

    /**
     * Records each lifecycle callback in order, so the test can check which engine transitions
     * reached the shared object.
     */
    static class Recorder implements Operator.SharedObject {
        final List<String> calls = new ArrayList<>();

        @Override public void startObject() { calls.add("start"); }
        @Override public void resumeObject() { calls.add("resume"); }
        @Override public void suspendObject() { calls.add("suspend"); }
        @Override public void shutdownObject() { calls.add("shutdown"); }
    }

    @Test
    void runtimeEnvironmentGivesUriExecutorsThreadsAndSharedObjects() throws Exception {
        load();
        Operator.RuntimeEnvironment env = op.getRuntimeEnvironment();
        assertEquals("sb://localhost:10000", env.getURI().toString());
        // The executor thread registers as "helper" and reads the engine's thread names before
        // unregistering. After that, the list is empty again.
        Future<String> name = env.createExecutor(1).submit(() -> {
            env.registerUnmanagedThread("helper");
            List<String> names = engine.getRegisteredThreadNames();
            env.unregisterUnmanagedThread();
            return String.join(",", names);
        });
        assertEquals("helper", name.get(5, TimeUnit.SECONDS));
        assertEquals(List.of(), engine.getRegisteredThreadNames());

        Operator.SharedObjectManager manager = env.getSharedObjectManager();
        Recorder recorder = new Recorder();
        manager.registerSharedObject("k", recorder);
        // A key can be registered only once, and the object stays INITIAL until the engine
        // resumes.
        assertThrows(AlreadyRegisteredException.class, () -> manager.registerSharedObject("k", new Recorder()));
        assertEquals(Operator.SharedObject.State.INITIAL, manager.getSharedObjectState("k"));
        // The first resume reaches startObject, not resumeObject. Later transitions map to
        // suspend, resume and shutdown.
        engine.resume();
        engine.suspend();
        assertEquals(Operator.SharedObject.State.SUSPENDED, manager.getSharedObjectState("k"));
        engine.resume();
        engine.shutdown();
        assertEquals(List.of("start", "suspend", "resume", "shutdown"), recorder.calls);
        assertEquals(Operator.SharedObject.State.SHUTDOWN, manager.getSharedObjectState("k"));
        // removeSharedObject returns the registered object, and the key is empty afterwards.
        assertSame(recorder, manager.removeSharedObject("k"));
        assertNull(manager.getSharedObject("k"));

        AggregateWindow window = new AggregateWindow() {
            private static final long serialVersionUID = 1L;
        };
        // An AggregateWindow returns the environment it was given.
        window.setRuntimeEnv(env);
        assertSame(env, window.getEnv());
    }

    @Test
    void servicesWithoutAnEngineGiveTheirDocumentedAnswers() throws Exception {
        // With no engine, evaluate returns "UNKNOWN" and setting a dynamic variable does not
        // throw.
        assertEquals("UNKNOWN", op.evaluate("price", null));
        op.setDynamicVariable("x", 1);
        assertThrows(ResourceNotFoundException.class, () -> op.getResourceContents("logback-test.xml"));
        assertThrows(ResourceNotFoundException.class, () -> op.getResourceFile("logback-test.xml"));
        // The environment, connection, storage method and isolation level are all null without an
        // engine.
        assertNull(op.getRuntimeEnvironment());
        assertNull(op.getDataSourceConnection("db"));
        assertNull(op.getStorageMethod());
        assertNull(op.getTransactionIsolationLevel());
        // The shared no-configuration accessor matches nothing, but an invalid XPath still throws.
        assertSame(Operator.OP_CONFIG_MGR_NO_CONF, op.getOperatorConfigurationAccessor());
        assertEquals(0, op.getOperatorConfigurationAccessor().getConfigurationBlocksAsXML("/conf/op").getLength());
        assertThrows(XPathExpressionException.class, () -> op.getOperatorConfigurationAccessor().getConfigurationBlocksAsXML("/conf["));
    }

    @Test
    void dataDirectoryIsCreatedUnderTheDataAreaProperty() throws Exception {
        java.nio.file.Path root = Files.createTempDirectory("data-area");
        // The data area is read from a system property, which is global to the JVM, so it is
        // cleared in finally.
        System.setProperty("com.tibco.ep.dtm.engine.data.area", root.toString());
        try {
            java.nio.file.Path dir = op.getDataDirectory();
            // The directory is "engine-data-area" under the property's path. It is created on the
            // first call, and a second call accepts the existing directory.
            assertEquals(root.resolve("engine-data-area"), dir);
            assertTrue(Files.isDirectory(dir));
            assertEquals(dir, op.getDataDirectory(), "an existing directory is fine");
        } finally {
            System.clearProperty("com.tibco.ep.dtm.engine.data.area");
        }
    }

    @Test
    void artifactManagersAreLookedUpByFullyQualifiedName() throws Exception {
        // Artifact managers are kept per fully qualified name: the same operator gets the same
        // manager each time, and a different path gets a different one.
        assertFalse(op.supportsArtifacts());
        op.setPath(new Path("app.one"));
        Plain other = new Plain();
        other.setPath(new Path("app.two"));
        assertSame(op.getArtifactManager(), op.getArtifactManager());
        assertNotSame(op.getArtifactManager(), other.getArtifactManager());

        Operator.ArtifactProperties props = new Operator.ArtifactProperties();
        // Defaults: an empty path and load at startup enabled. The setters return the properties
        // object, so they can be chained.
        assertEquals("", props.getPath());
        assertTrue(props.isLoadAtStartup());
        props.setProjectName("p").setPath("a/b").setVersion("1").setLoadAtStartup(false);
        assertEquals("p a/b 1 false", String.join(" ", props.getProjectName(), props.getPath(), props.getVersion(),
            String.valueOf(props.isLoadAtStartup())));
    }
}
