/*
 * Hosts one operator for tests: load() wires this object in as its caretaker, sets path and XML
 * location, applies the parsed parameters, then runs typecheck() and init(), and resume(),
 * suspend() and shutdown() drive the operator first and then its shared objects, in registration
 * order, by their recorded states. Tuples emitted on a port are collected per port for getOutput()
 * instead of going anywhere, async sends take the same synchronous path, and errors are kept as
 * strings. Schemas, tables, data sources and settings are answered only from what the setters
 * stored.
 */
package com.melnodor.sb.operator;

import com.melnodor.sb.Cancellable;
import com.melnodor.sb.Constants;
import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleCaptureTransformer;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.client.StreamBaseURI;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.client.internal.TransactionIsolationLevel;
import com.melnodor.sb.operator.internal.OperatorCaretaker;
import com.melnodor.sb.operator.internal.SBIntrospector;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Path;
import com.melnodor.sb.util.Xml;
import com.melnodor.sb.util.XmlLocation;

import java.io.File;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the engine that hosts operators (the engine is not part of this project). It hosts
 * one operator: hands it this caretaker, its path, location and parameters, runs its lifecycle,
 * delivers tuples to it, and answers its calls for runtime services from what it holds.
 */
public class StandInEngine implements OperatorCaretaker, Operator.RuntimeEnvironment, Operator.SharedObjectManager,
        SchemaUtil.SchemaProvider {
    private final Operator operator;
    private final StreamBaseURI uri;
    private final Map<Integer, Schema> inputSchemas = new ConcurrentHashMap<>();
    private final Map<Integer, Schema> outputSchemas = new ConcurrentHashMap<>();
    private final Map<String, Schema> namedSchemas = new ConcurrentHashMap<>();
    private final Map<Integer, List<Tuple>> output = new ConcurrentHashMap<>();
    private final List<String> errors = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, Serializable> managedState = new ConcurrentHashMap<>();
    private final Map<String, String> dataSources = new ConcurrentHashMap<>();
    private final Map<String, TableAccessor> tables = new ConcurrentHashMap<>();
    private final Map<String, Schema> captureSchemas = new ConcurrentHashMap<>();
    private final Map<Schema, TupleCaptureTransformer> transformers = new ConcurrentHashMap<>();
    private final Map<Thread, String> threads = new ConcurrentHashMap<>();
    private final Map<Object, Operator.SharedObject> sharedObjects = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<Object, Operator.SharedObject.State> sharedStates = new ConcurrentHashMap<>();
    private final List<ExecutorService> executors = Collections.synchronizedList(new ArrayList<>());
    private final Timer timer = new Timer("StandInEngineTimer", true);
    private final ReentrantLock lock = new ReentrantLock();
    private Tuple dynvars = new Tuple(new Schema(new ArrayList<>()));
    private Document configuration;
    private StorageMethod storageMethod = StorageMethod.HEAP;
    private TransactionIsolationLevel isolationLevel = TransactionIsolationLevel.getDefaultValue();
    private int inputPortCount;
    private int outputPortCount;

    public StandInEngine(Operator operator, StreamBaseURI uri) {
        this.operator = operator;
        this.uri = uri;
    }

    // ---------------------------------------------------------------- the host's part

    /**
     * Loads the operator: caretaker, path and location, the parameters of the {@code <params>}
     * XML, then typecheck() and init(). The port counts that the operator hinted at are kept.
     */
    public void load(String path, String paramsXml) throws StreamBaseException {
        inputPortCount = Math.max(inputPortCount, operator.getInputPortCount());
        outputPortCount = Math.max(outputPortCount, operator.getOutputPortCount());
        operator.setCaretaker(this);
        operator.setPath(new Path(path));
        Location location = XmlLocation.forNode(Xml.parseString(paramsXml).getDocumentElement());
        operator.setLocation(() -> location);
        new SBIntrospector(operator).setParameters(SBIntrospector.parseParameters(paramsXml), this);
        operator.typecheck();
        operator.init();
    }

    public void resume() throws Exception {
        operator.resumeImpl(true);
        for (Object key : sharedKeys()) {
            Operator.SharedObject.State state = sharedStates.get(key);
            if (state == Operator.SharedObject.State.INITIAL) {
                sharedObjects.get(key).startObject();
            } else if (state == Operator.SharedObject.State.SUSPENDED) {
                sharedObjects.get(key).resumeObject();
            } else {
                continue;
            }
            sharedStates.put(key, Operator.SharedObject.State.STARTED);
        }
    }

    public void suspend() throws Exception {
        operator.suspendImpl(true);
        for (Object key : sharedKeys()) {
            if (sharedStates.get(key) == Operator.SharedObject.State.STARTED) {
                sharedObjects.get(key).suspendObject();
                sharedStates.put(key, Operator.SharedObject.State.SUSPENDED);
            }
        }
    }

    public void shutdown() throws StreamBaseException {
        operator.shutdownImpl();
        for (Object key : sharedKeys()) {
            if (sharedStates.get(key) != Operator.SharedObject.State.SHUTDOWN) {
                sharedObjects.get(key).shutdownObject();
                sharedStates.put(key, Operator.SharedObject.State.SHUTDOWN);
            }
        }
        executors.forEach(ExecutorService::shutdownNow);
        timer.cancel();
    }

    private List<Object> sharedKeys() {
        synchronized (sharedObjects) {
            return new ArrayList<>(sharedObjects.keySet());
        }
    }

    /**
     * Delivers a tuple to the operator while it runs, or while it is suspended and processing
     * tuples; otherwise the tuple is dropped.
     */
    public void deliver(int port, Tuple tuple) throws StreamBaseException {
        if (operator.isRunning() || (operator.isSuspended() && operator.isProcessingTuples())) {
            operator.processTuple(port, tuple);
        }
    }

    // ---------------------------------------------------------------- what the engine holds

    public void setInputSchema(int port, Schema schema) {
        inputSchemas.put(port, schema);
        inputPortCount = Math.max(inputPortCount, port + 1);
    }

    public void addNamedSchema(String name, Schema schema) {
        namedSchemas.put(name, schema);
    }

    public void setDynvarsSchema(Schema schema) {
        dynvars = new Tuple(schema);
    }

    public void setConfiguration(String xml) throws StreamBaseException {
        configuration = Xml.parseString(xml);
    }

    public void addDataSource(String name, String jdbcUrl) {
        dataSources.put(name, jdbcUrl);
    }

    public void addTable(String name, TableAccessor table) {
        tables.put(name, table);
    }

    public void addCaptureSchema(String stream, int tap, Schema schema) {
        captureSchemas.put(stream + ":" + tap, schema);
    }

    public void setStorageMethod(StorageMethod storageMethod) {
        this.storageMethod = storageMethod;
    }

    public void setTransactionIsolationLevel(TransactionIsolationLevel isolationLevel) {
        this.isolationLevel = isolationLevel;
    }

    /** The tuples that the operator emitted on the port, in order. */
    public List<Tuple> getOutput(int port) {
        return new ArrayList<>(output.getOrDefault(port, Collections.emptyList()));
    }

    public List<String> getErrors() {
        return new ArrayList<>(errors);
    }

    /** The names of the threads registered now. */
    public List<String> getRegisteredThreadNames() {
        return new ArrayList<>(threads.values());
    }

    // ---------------------------------------------------------------- OperatorCaretaker

    @Override
    public void setDynamicVariable(String key, Object value) throws StreamBaseException {
        dynvars.setField(key, value);
    }

    /** Resolves a bare field name of the context tuple, else of the dynamic variables. */
    @Override
    public String eval(String expr, Tuple contextTuple) throws StreamBaseException {
        String name = expr.trim();
        if (contextTuple != null && contextTuple.getSchema().getField(name) != null) {
            return String.valueOf(contextTuple.getField(name));
        }
        if (dynvars.getSchema().getField(name) != null) {
            return String.valueOf(dynvars.getField(name));
        }
        throw new StreamBaseException("Cannot evaluate expression: " + expr);
    }

    @Override
    public Schema getNamedSchema(String name) {
        return namedSchemas.get(name);
    }

    @Override
    public Schema getDynvarsSchema() {
        return dynvars.getSchema();
    }

    @Override
    public Tuple getDynvars() throws TupleException {
        return dynvars;
    }

    @Override
    public void sendOutput(int streamIdx, Tuple tuple) throws StreamBaseException {
        sendOutput(streamIdx, Collections.singletonList(tuple));
    }

    @Override
    public void sendOutput(int streamIdx, List<Tuple> tuples) throws StreamBaseException {
        if (streamIdx < 0 || streamIdx >= outputPortCount) {
            throw new StreamBaseException("No output port " + streamIdx + " on " + operator.getFullyQualifiedName());
        }
        output.computeIfAbsent(streamIdx, port -> Collections.synchronizedList(new ArrayList<>())).addAll(tuples);
    }

    @Override
    public void sendOutputAsync(int streamIdx, Tuple tuple) throws StreamBaseException {
        sendOutput(streamIdx, tuple);
    }

    @Override
    public void sendOutputAsync(int streamIdx, List<Tuple> tuples) throws StreamBaseException {
        sendOutput(streamIdx, tuples);
    }

    @Override
    public void emitError(boolean b, String errorMessage) {
        errors.add(errorMessage);
    }

    @Override
    public void emitError(boolean b, Throwable t, int sourceIdx, Tuple context) {
        errors.add(t + (sourceIdx < 0 ? "" : " on port " + sourceIdx) + (context == null ? "" : " at tuple " + context));
    }

    @Override
    public InputStream getResourceContents(String name) throws ResourceNotFoundException, StreamBaseException {
        InputStream in = operator.getClass().getResourceAsStream(name);
        if (in == null) {
            throw new ResourceNotFoundException(name);
        }
        return in;
    }

    @Override
    public File getResourceFile(String name) throws ResourceNotFoundException, StreamBaseException {
        URL url = operator.getClass().getResource(name);
        if (url == null) {
            throw new ResourceNotFoundException(name);
        }
        try {
            return new File(url.toURI());
        } catch (Exception e) {
            throw new StreamBaseException("Resource " + name + " is not a file: " + url, e);
        }
    }

    @Override
    public void setInputPortCount(int size) {
        inputPortCount = size;
    }

    @Override
    public int getInputPortCount() {
        return inputPortCount;
    }

    @Override
    public int getOutputPortCount() {
        return outputPortCount;
    }

    @Override
    public Schema getInputSchema(int portIdx) {
        return inputSchemas.get(portIdx);
    }

    @Override
    public Schema getTypecheckInputSchema(int portIdx) {
        return inputSchemas.get(portIdx);
    }

    @Override
    public Schema getRuntimeInputSchema(int portIdx) {
        return inputSchemas.get(portIdx);
    }

    @Override
    public Schema getOutputSchema(int idx) {
        return outputSchemas.get(idx);
    }

    @Override
    public Schema getTypecheckOutputSchema(int idx) {
        return outputSchemas.get(idx);
    }

    @Override
    public Schema getRuntimeOutputSchema(int idx) {
        return outputSchemas.get(idx);
    }

    @Override
    public Schema setOutputSchema(int idx, Schema s) throws TypecheckException {
        outputSchemas.put(idx, s);
        outputPortCount = Math.max(outputPortCount, idx + 1);
        return s;
    }

    @Override
    public Operator.RuntimeEnvironment getRuntimeEnvironment() {
        return this;
    }

    @Override
    public TableAccessor getTableAccessor(String tableName) throws StreamBaseException {
        TableAccessor table = tables.get(tableName);
        if (table == null) {
            throw new StreamBaseException("No table " + tableName);
        }
        return table;
    }

    @Override
    public Schema getSchemaForCapture(String stream, int tap) {
        return captureSchemas.get(stream + ":" + tap);
    }

    @Override
    public TupleCaptureTransformer getTupleCaptureTransformer(Schema schema) throws StreamBaseException {
        if (!captureSchemas.containsValue(schema)) {
            throw new StreamBaseException("Not a capture schema: " + schema);
        }
        return transformers.computeIfAbsent(schema, s -> new TupleCaptureTransformer());
    }

    @Override
    public Cancellable scheduleCancellable(Timestamp timestamp, Runnable runnable) {
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                runnable.run();
            }
        };
        timer.schedule(task, new Date(timestamp.toMsecs()));
        return task::cancel;
    }

    @Override
    public Operator.ConfigurationAccessor getOperatorConfigurationAccessor() {
        if (configuration == null) {
            return Operator.OP_CONFIG_MGR_NO_CONF;
        }
        return xPath -> (NodeList) Xml.getXPath().evaluate(xPath, configuration, XPathConstants.NODESET);
    }

    @Override
    public Connection getDataSourceConnection(String dataSourceName) throws StreamBaseException {
        String url = dataSources.get(dataSourceName);
        if (url == null) {
            throw new StreamBaseException("No data source " + dataSourceName);
        }
        try {
            return DriverManager.getConnection(url);
        } catch (SQLException e) {
            throw new StreamBaseException("Cannot connect to data source " + dataSourceName, e);
        }
    }

    @Override
    public void setManagedState(String key, Serializable value) {
        managedState.put(key, value);
    }

    @Override
    public Serializable getManagedState(String key) {
        return managedState.get(key);
    }

    @Override
    @Deprecated
    public StorageMethod getStorageMethod() {
        return storageMethod;
    }

    @Override
    public StorageMethod getQueueStorageMethod() {
        return storageMethod;
    }

    @Override
    public StorageMethod getDataStorageMethod() {
        return storageMethod;
    }

    @Override
    public boolean supportsTransactionalMemory() {
        return storageMethod == StorageMethod.TRANSACTIONAL_MEMORY;
    }

    @Override
    public boolean isConcurrentByDefault() {
        return operator.isConcurrentByDefault();
    }

    @Override
    @Deprecated
    public boolean isDesignTime() {
        return false;
    }

    @Override
    public boolean isRuntime() {
        return true;
    }

    @Override
    public TransactionIsolationLevel getTransactionIsolationLevel() {
        return isolationLevel;
    }

    @Override
    public Lock getLock() {
        return lock;
    }

    @Override
    public void registerThread(String name) {
        threads.put(Thread.currentThread(), name);
    }

    @Override
    public void unregisterThread() {
        threads.remove(Thread.currentThread());
    }

    // ---------------------------------------------------------------- RuntimeEnvironment

    @Override
    public StreamBaseURI getURI() {
        return uri;
    }

    /** A single engine leads itself. */
    @Override
    @Deprecated
    public Constants.LeadershipStatus getLeadershipStatus() {
        return Constants.LeadershipStatus.LEADER;
    }

    @Override
    public Operator.SharedObjectManager getSharedObjectManager() {
        return this;
    }

    @Override
    public ExecutorService createExecutor(int numThreads) {
        ExecutorService executor = Executors.newFixedThreadPool(numThreads);
        executors.add(executor);
        return executor;
    }

    @Override
    public void registerUnmanagedThread(String name) {
        registerThread(name);
    }

    @Override
    public void unregisterUnmanagedThread() {
        unregisterThread();
    }

    @Override
    public Object xxgetInternalServerInstance() {
        return this;
    }

    // ---------------------------------------------------------------- SharedObjectManager

    /** An object registered while the operator runs is started at once. */
    @Override
    public void registerSharedObject(Object key, Operator.SharedObject sharedObject) throws AlreadyRegisteredException, StreamBaseException {
        synchronized (sharedObjects) {
            if (sharedObjects.containsKey(key)) {
                throw new AlreadyRegisteredException("A shared object is already registered for " + key);
            }
            sharedObjects.put(key, sharedObject);
            sharedStates.put(key, Operator.SharedObject.State.INITIAL);
        }
        if (operator.isRunning()) {
            sharedObject.startObject();
            sharedStates.put(key, Operator.SharedObject.State.STARTED);
        }
    }

    @Override
    public Operator.SharedObject getSharedObject(Object key) {
        return sharedObjects.get(key);
    }

    @Override
    public Operator.SharedObject removeSharedObject(Object key) {
        sharedStates.remove(key);
        return sharedObjects.remove(key);
    }

    @Override
    public Operator.SharedObject.State getSharedObjectState(Object key) {
        return sharedStates.get(key);
    }
}
