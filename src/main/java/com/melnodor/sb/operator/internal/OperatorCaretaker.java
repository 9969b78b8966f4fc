package com.melnodor.sb.operator.internal;

import com.melnodor.sb.Cancellable;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleCaptureTransformer;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.client.internal.TransactionIsolationLevel;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.ResourceNotFoundException;
import com.melnodor.sb.operator.TableAccessor;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.ThreadRegister;

import java.io.File;
import java.io.InputStream;
import java.io.Serializable;
import java.sql.Connection;
import java.util.List;
import java.util.concurrent.locks.Lock;

/**
 * The runtime's implementation of the services exposed on the {@link Operator}
 * for the per-operator instance state.
 *
 *
 */
public interface OperatorCaretaker extends ThreadRegister {
    /**
     * Sets a dynamic variable.
     *
     * @param key
     *            The dynamic variable name.
     * @param value
     *            The dynamic variable value.
     * @throws StreamBaseException
     */
    public void setDynamicVariable( String key, Object value )
            throws StreamBaseException;

    /**
     * Evaluates an expression against the given context tuple.
     */
    public String eval( String expr, Tuple contextTuple )
            throws StreamBaseException;

    /**
     * Gets the {@link Schema} with the name specified.
     *
     * @param name The name of the {@link Schema} to find and return
     * @return The found {@link Schema} with the name specified,
     * otherwise null
     */
    public Schema getNamedSchema(String name);

    /**
     * @return The dynvars Schema.
     */
    public Schema getDynvarsSchema();

    /**
     * Gets the current value of the dynamic variables
     * @return a Dynvar Tuple
     * @throws TupleException
     */
    public Tuple getDynvars() throws TupleException;

    /**
     * Enqueue a tuple onto an output port.
     *
     * @param streamIdx
     *            The index of the output port to send to.
     * @param tuple
     *            The {@link Tuple} to send.
     * @throws StreamBaseException
     */
    public void sendOutput( int streamIdx, Tuple tuple )
            throws StreamBaseException;

    /**
     * Enqueue a bunch of tuples onto the specified output port.
     *
     * @param streamIdx
     *            The index of the output port to send to.
     * @param tuples
     *            The {@link Tuple}s to send.
     * @throws StreamBaseException
     */
    public void sendOutput( int streamIdx, List<Tuple> tuples )
            throws StreamBaseException;

    /**
     * Takes the same output port index as sendOutput, for a single tuple.
     */
    public void sendOutputAsync( int streamIdx, Tuple tuple ) throws StreamBaseException;

    /**
     * Takes the same output port index as sendOutput, for a list of tuples.
     */
    public void sendOutputAsync( int streamIdx, List<Tuple> tuples ) throws StreamBaseException;

    /**
     * Reports an error from a message string.
     */
    public void emitError( boolean b, String errorMessage );

    /**
     * Reports an error from a throwable, with the source port index and the tuple being handled
     * when it occurred.
     */
    public void emitError( boolean b, Throwable t, int sourceIdx, Tuple context );

    /**
     * Gives an input stream to a resource with a specific name if it exists.
     *
     * @param name resource name to retrieve
     * @return an InputStream if it exists
     * @throws ResourceNotFoundException
     * @throws StreamBaseException
     */
    public InputStream getResourceContents( String name )
            throws ResourceNotFoundException, StreamBaseException;

    /**
     * Gives a File to a resource with a specific name if it exists.
     *
     * @param name resource name to retrieve
     * @return a File if it exists
     * @throws ResourceNotFoundException
     * @throws StreamBaseException
     */
    public File getResourceFile( String name )
            throws ResourceNotFoundException, StreamBaseException;

    /**
     * Sets the number of input ports; the port-indexed schema lookups below take indexes into
     * these ports.
     */
    void setInputPortCount( int size );

    int getInputPortCount();

    int getOutputPortCount();

    /**
     * The input schema has three separate lookups per port: this one, the typecheck one and the
     * runtime one. They are not declared to return the same schema.
     */
    public Schema getInputSchema( int portIdx );

    public Schema getTypecheckInputSchema( int portIdx );

    public Schema getRuntimeInputSchema( int portIdx );

    /**
     * Output schemas have the same three lookups as input schemas, indexed by output port.
     */
    public Schema getOutputSchema( int idx );

    public Schema getTypecheckOutputSchema( int idx );

    public Schema getRuntimeOutputSchema( int idx );

    /**
     * Sets the output schema for port idx and returns a Schema. It can fail with
     * TypecheckException.
     */
    public Schema setOutputSchema( int idx, Schema s ) throws TypecheckException;

    /**
     * The current setting describing where the operator is running.
     * @return The {@link com.melnodor.sb.operator.Operator.RuntimeEnvironment}
     * describing where the operator is running.
     * @see com.melnodor.sb.operator.Operator.RuntimeEnvironment
     */
    Operator.RuntimeEnvironment getRuntimeEnvironment();

    /**
     * Looks up a table accessor by table name and may throw StreamBaseException.
     */
    public TableAccessor getTableAccessor( String tableName )
            throws StreamBaseException;

    /**
     * Get the {@link Schema} for a particular tap on a particular stream
     *
     * @param stream
     *            The stream name
     * @param tap
     *            The tap identifier
     * @return The tap {@link Schema}
     */
    Schema getSchemaForCapture( String stream, int tap );

    /**
     * Builds a capture transformer for the given schema, such as one from getSchemaForCapture.
     */
    public TupleCaptureTransformer getTupleCaptureTransformer( Schema schema )
            throws StreamBaseException;

    /**
     * Schedules the runnable for the given timestamp. The returned Cancellable is the handle for
     * cancelling it.
     */
    public Cancellable scheduleCancellable(Timestamp timestamp, Runnable runnable);


    /**
    *
    * @return The accessor for the operator's configuration properties.
    */
    public Operator.ConfigurationAccessor getOperatorConfigurationAccessor();


    /**
     * Using the SB data source connections
     * @param dataSourceName
     * @return SQL connection for the datasource. This should be closed soon
     * after being used.
     * @throws StreamBaseException
     */
    @SuppressWarnings("javadoc")
    Connection getDataSourceConnection( String dataSourceName ) throws StreamBaseException;

    /**
     * Stores a {@link Serializable} State in the managed state.
     * @param key Key to the object in the ManagedState
     * @param value Serializable state
     */
    public void setManagedState( final String key, final Serializable value );

    /**
     * Retrieves a stored state
     * @param key Key to state
     * @return the Serializable state
     */
    public Serializable getManagedState( final String key );

    /**
     * Obtain the storage method that the Engine is using to store stateful
     * data.
     *
     * @return the storage method.
     * @see #getQueueStorageMethod()
     * @see #getDataStorageMethod()
     * @deprecated Queries should be made specifically for the queue versus
     *             the data storage methods.
     *
     */
    @Deprecated
    StorageMethod getStorageMethod();

    /**
     * Obtain the storage method that the Engine is using to store queue
     * persistent data.
     *
     * @return the queue storage method.
     */
    StorageMethod getQueueStorageMethod();

    /**
     * Obtain the storage method that the Engine is using to store its data.
     *
     * @return the data storage method.
     */
    StorageMethod getDataStorageMethod();

    /**
     * Does the engine support transactional memory.
     *
     * @return true if this engine supports transactional memory.
     */
    boolean supportsTransactionalMemory();

    /**
     * Is this engine configured for concurrency by default.
     */
    boolean isConcurrentByDefault();

    /**
     * Is this a design time operator.
     *
     * @see #isRuntime()
     * @deprecated Instead refer to the {@link #getRuntimeEnvironment()}'s
     *             mode.
     */
    @Deprecated
    boolean isDesignTime();

    /**
     * Is this operator running in the runtime.
     *
     * @see #isDesignTime()
     */
    boolean isRuntime();

    /**
     * Retrieves the isolation level policy for the operator.
     */
    TransactionIsolationLevel getTransactionIsolationLevel();

    /**
     * Lock for this operator.
     */
    Lock getLock();
}
