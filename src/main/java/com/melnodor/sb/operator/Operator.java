package com.melnodor.sb.operator;

import com.kabira.platform.Transaction;
import com.melnodor.sb.Cancellable;
import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.Constants;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleCaptureTransformer;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.client.StreamBaseURI;
import com.melnodor.sb.operator.internal.OperatorCaretaker;
import com.melnodor.sb.operator.internal.OperatorUtil;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Path;
import com.melnodor.sb.util.SerializableObject;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.Xml;
import com.melnodor.sb.util.XmlLocation;
import com.melnodor.sb.util.internal.InternalProperties;
import com.tibco.ep.sb.ads.OperatorArtifactManager;
import com.tibco.ep.streambase.configuration.sbengine.StreamBaseEngineConfigurationNotifier;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Paths;
import java.sql.Connection;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.locks.Lock;

import javax.xml.xpath.XPathExpressionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * An Operator is an abstract class that a
 * developer can extend in order to write a Java Operator.
 */
public abstract class Operator implements Serializable, LocatedItem {

    /**
     * The setters return this for chaining. The getters return "" for unset strings, and
     * loadAtStartup defaults to true.
     */
    public static final class ArtifactProperties {
        private String projectName;
        private String path;         // path to the artifact
        private String version;
        private boolean loadAtStartup = true;

        public final ArtifactProperties setProjectName(String projectName)  { this.projectName = projectName; return this; }
        public final ArtifactProperties setPath       (String path)         { this.path = path;               return this; }
        public final ArtifactProperties setVersion    (String version)      { this.version = version;         return this; }
        public final ArtifactProperties setLoadAtStartup (boolean loadAtStartup) { this.loadAtStartup = loadAtStartup; return this; }

        public final String getProjectName()        { return projectName == null ? "" : projectName; }
        public final String getPath()               { return path        == null ? "" : path;        }
        public final String getVersion()            { return version     == null ? "" : version;     }
        public final boolean isLoadAtStartup()      { return loadAtStartup; }
    }

    /**
     * An object that follows the lifecycle of the operator.
     */
    public interface SharedObject {
        /**
         * Starts the shared object.
         * @throws StreamBaseException if there is an error during the start process.
         */
        void startObject() throws StreamBaseException;
        /**
         * Resumes the shared object from a suspended state.
         * @throws StreamBaseException if there is an error during the resume process.
         */
        void resumeObject() throws StreamBaseException;
        /**
         * Suspends a started shared object.
         * @throws StreamBaseException if there is an error while suspending the object.
         */
        void suspendObject() throws StreamBaseException;
        /**
         * Shuts down the shared object and releases resources used by it.
         * @throws StreamBaseException if there is an error while shutting down the shared object.
         */
        void shutdownObject() throws StreamBaseException;
         /** Enumerates the lifecycle states for a shared object.
         */
        enum State { INITIAL, STARTED, SUSPENDED, SHUTDOWN };
    }

    /**
     * Manages shared objects by key.
     */
    public interface SharedObjectManager {
        /**
         * Registers a shared object. A shared object is a non-operator class that must obey the lifecycle of the operator.
         */
        void registerSharedObject(Object key, SharedObject sharedObject) throws AlreadyRegisteredException, StreamBaseException;
        /**
         * Returns a reference to the shared object associated with the specified <code>key</code>.
         * @param key a unique <code>Object</code> associated with the shared object.
         */
        SharedObject getSharedObject(Object key);
        /**
         * Removes a reference to the shared object associated with the specified <code>key</code>.
         * @param key a unique <code>Object</code> associated with the shared object.
         * @return a reference to the shared object associated with the specified <code>key</code>, or null if no mapping for the key exists.
         */
        SharedObject removeSharedObject(Object key);
        /**
         * Returns the lifecycle state of the shared object associated with the specified <code>key</code>.
         * @param key a unique <code>Object</code> associated with the shared object.
         */
        SharedObject.State getSharedObjectState(Object key);
    }

    /**
     * Details of the runtime environment of an Operator.
     */
    public interface RuntimeEnvironment {
        StreamBaseURI getURI();

        @Deprecated
        Constants.LeadershipStatus getLeadershipStatus();
        /**
         * Get the shared object manager associated with this runtime environment.
         * @return the shared object manager associated with this runtime environment.
         */
        SharedObjectManager getSharedObjectManager();
        /**
         * Returns an ExecutorService for the specified number of threads to the Operator.
         * @param numThreads the number of threads.
         * @return an executor with up to the specified number of threads to be used for work.
         */
        ExecutorService createExecutor(int numThreads);

        /**
         * Registers an unmanaged thread with the engine. Use this method when using an unmanaged thread for work.
         * @param name The name of an unmanaged thread that is going to be used for work.
         */
        void registerUnmanagedThread(String name);

        /**
         * Unregisters an unmanaged thread.
         */
        void unregisterUnmanagedThread();

        /**
         * For internal use only; returns the server instance in which this runtime environment object is in.
         */
        Object xxgetInternalServerInstance();
    }

    /**
     * A simple interface to allow Operators to access configuration data.
     */
    public interface ConfigurationAccessor {
        /**
         * Get the configuration block specified by the passed XPath, as a DOM NodeList.
         *
         * @param xPath Xpath string pointing to a configuration block.
         * @return DOM node list representing the specified Operator configuration.
         * @throws javax.xml.xpath.XPathExpressionException
         */
        NodeList getConfigurationBlocksAsXML(String xPath) throws javax.xml.xpath.XPathExpressionException;
    }

    /**
     * Default {@link ConfigurationAccessor} used when there is no configuration available.
     * It only validates the XPath and returns an empty node list.
     */
    public static final ConfigurationAccessor OP_CONFIG_MGR_NO_CONF = new ConfigurationAccessor() {
       // item() returns null for every index, consistent with a length of 0.
       final NodeList EMPTY_NODELIST = new NodeList() {
            @Override public Node item(int index) { return null; }
            @Override public int getLength() { return 0; }
            };
        @Override
        public NodeList getConfigurationBlocksAsXML(String xpath) throws XPathExpressionException {
            // The XPath is compiled only to validate it, so a malformed expression still throws
            // when there is no configuration.
            Xml.getXPath().compile(xpath);
            return EMPTY_NODELIST;
        }
    };

    protected static final String SB_MSG_PROCESSING_START_TIME = "SBMessageProcessingStartTime";
    protected static final String SB_MSG_PROCESSING_STOP_TIME  = "SBMessageProcessingStopTime";


    /** A typecheck exception located at a property of this Operator. */
    public final class PropertyTypecheckException extends TypecheckException {
        public PropertyTypecheckException(String propertyName, String message) {
            // The location comes from the enclosing Operator's getLocation(propertyName), so this
            // exception can only be built through an Operator instance.
            super(Operator.this.getLocation(propertyName), message);
        }

        public PropertyTypecheckException(String propertyName, Throwable cause) {
            super(Operator.this.getLocation(propertyName), cause);
        }

        public PropertyTypecheckException(String propertyName, String msg, Throwable cause) {
            super(Operator.this.getLocation(propertyName), msg, cause);
        }
    }

    public enum IconKind { CANVAS_OVERLAY_ICON, PALETTE_ICON_LARGE, PALETTE_ICON_SMALL }

    public URL getIconResource(IconKind toGet) {
        return null;
    }

    /** The states an Operator and its threads can be in.
     */
    public static class OperatorStates {
        public static final int NONE = -1;
        public static final int INITIALIZED = 0;
        public static final int STARTED = 1;
        public static final int SUSPENDED = 2;
        public static final int SHUTDOWN = 3;

        /**
         * Used for state names in messages; a number not listed here maps to null.
         */
        private static Map<Integer, String> states= new HashMap<Integer, String>();
        static {
            states.put(OperatorStates.NONE, "NONE");
            states.put(OperatorStates.INITIALIZED, "INITIALIZED");
            states.put(OperatorStates.STARTED, "STARTED");
            states.put(OperatorStates.SUSPENDED, "SUSPENDED");
            states.put(OperatorStates.SHUTDOWN, "SHUTDOWN");
        }

        private OperatorStates() { ;; }
    }

    /**
     * The behaviors an Operator can have while suspended.
     */
    public static class SuspendBehaviorStates {
        /**
         * These values start at 1 because the name array is indexed by value minus one.
         */
        public static final int DROPPING_TUPLES = 1;
        public static final int PROCESSING_TUPLES = 2;

        private SuspendBehaviorStates() { ;; }
    }

    /** Names of the suspend behaviors, indexed by behavior value minus one. */
    @SuppressWarnings("nls")
    private static String suspendBehaviorAsStrings[] = new String[] {
        "DROPPING_TUPLES",
        "PROCESSING_TUPLES"
    };

    private String displayName; // Display name (if any).
    private String displayDescription; // Display description (if any).
    private String shortDisplayName; // Short display name (if any).

    /**
     * The maximum time in milliseconds allotted to changing an Operator's state. This defaults to ten seconds
     * unless otherwise specified.
     */
    public static final int DEFAULT_STATE_CHANGE_TIMEOUT = 10*1000;

    private boolean haveThreadsStarted;
    private Path path = Path.EMPTY_PATH;
    private Parameterizable params;
    private OperatorCaretaker caretaker;
    private int inputPortCount;
    private int outputPortCount;
    private final Set<OperatorThread> runnables;
    private boolean startWithApp = true; // This Operator should start with the application.

    /**
     * Read and written only under stateMutex.
     */
    private int state;// Lock a mutex before changing the state
    private int stateChangeTimeout;
    private int suspendBehavior; // Either DROPPING_TUPLES or PROCESSING_TUPLES.
    
    /**
     * This is a SerializableObject rather than a plain Object, since this final field is
     * serialized with the Operator.
     */
    private final Object stateMutex = new SerializableObject();

    private boolean reuseTuple = false;
    private int runnableNumber = 0;

    private CaptureTransformStrategy cts = CaptureTransformStrategy.FLATTEN;

    /**
     * No-args constructor. Developers should not need to call this constructor
     * directly, but the StreamBase runtime needs visibility to construct objects
     * of type Operator.
     */
    protected Operator() {
        // setState needs stateMutex and logger, which are field initializers and so are already
        // set before this body runs.
        runnables = Collections.synchronizedSet(new HashSet<OperatorThread>());
        setState(OperatorStates.INITIALIZED);
        suspendBehavior = SuspendBehaviorStates.DROPPING_TUPLES;
        stateChangeTimeout = Operator.DEFAULT_STATE_CHANGE_TIMEOUT;
        haveThreadsStarted = false;
    }

    /**
     * Post newstate to all of the Operator's runnables (threads). This is typically
     * called from another thread requesting a change in state, such as the operator
     * moving from state STARTED to SUSPENDED.
     *
     * @param newstate The state to which to change the operator's threads
     */
    private void setOperatorThreadsToState(int newstate) {
        // This is called before setState, so isRunning() still reflects the state being left.
        // Threads are interrupted only when they leave STARTED, by suspend or by shutdown from
        // running. Example: resuming from SUSPENDED gives isRunning() false, so there is no
        // interrupt; the blocked thread wakes on notifyAll in postStateChange instead.
        for (final Iterator<OperatorThread> it = runnables.iterator(); it.hasNext();) {
            final OperatorThread thread = it.next();
            // This throws IllegalStateException if a thread has not yet accepted an earlier
            // request.
            thread.postStateChange(newstate);
            if (isRunning() && thread.shouldInterrupt()) {
                thread.interrupt();
            }
        }
    }

    /**
     * If the threads have not already been started, start the operator threads.
     */
    private void possiblyStartThreads() {
        // A Thread can be started only once, so the flag makes repeated resumes skip this loop.
        if (haveThreadsStarted) {
            return;
        }
        for (Iterator<OperatorThread> runnablesIter = runnables.iterator(); runnablesIter.hasNext();) {
            Thread thread = runnablesIter.next();
            thread.start();
        }
        haveThreadsStarted = true;
    }

    /**
     * Block until the previously set state is accepted by all of the Operator's threads,
     * and then change current Operator state. On timeout the operator is shut down.
     *
     * @param newstate the state to change to
     * @throws StreamBaseException if a thread did not accept the state change in time
     */
    private void waitForAcceptance(int newstate) throws StreamBaseException {
        // Threads are waited on one after another, and each wait is bounded on its own, so the
        // whole call can take longer than one timeout. If any thread times out, every thread is
        // forced to SHUTDOWN, the operator is set to SHUTDOWN, and the exception is rethrown.
        Iterator<OperatorThread> runnablesIter = runnables.iterator();
        try {
            while (runnablesIter.hasNext()) {
                final OperatorThread thread = runnablesIter.next();
                thread.waitForAcceptance();
            }
            setState(newstate);
            Msg.debug("Operator {0} shifted to state {1}.", path, getStateAsString());
        } catch (StreamBaseException sbe) {
            // Force all operator threads to shutdown, since the caller
            // expects all of the threads to be terminated when waitForAcceptance times out.
            for (runnablesIter = runnables.iterator(); runnablesIter.hasNext();) {
                final OperatorThread thread = runnablesIter.next();
                // Marks the thread SHUTDOWN so that later posts to it are ignored.
                thread.shutdown();
            }
            setState(OperatorStates.SHUTDOWN);
            Msg.error(String.format("Change to state '%s' timed out for Operator '%s', Class '%s', shutting down the operator",
                    OperatorStates.states.get(newstate), path, this.getClass().getName()));
            throw sbe;
        }
    }

    /**
     * Get the Operator's display name (if any).
     *
     * @return Display name or {@link Class#getName()} if no display name.
     */
    public final String getDisplayName() {
        if (displayName == null) {
            return this.getClass().getName();
        } else {
            return displayName;
        }
    }

    /**
     * Get the Operator's display description (if any). The description
     * is typically longer than a display name, for example, a phrase or a sentence.
     *
     * @return The display description, or an empty string if none.
     */
    public final String getDisplayDescription(){
        return displayDescription==null?"":displayDescription;
    }

    /**
     * Set the Operator's display description.
     * @param description Display description to set.
     */
    protected final void setDisplayDescription(String description) {
        this.displayDescription = description;
    }

    /**
     * Get the Operator's short display name (if any). If there is no
     * short display name, returns {@link Class#getSimpleName()}.
     *
     * @return Short display name, or simple class name if no short display name.
     */
    public final String getShortDisplayName() {
        if (shortDisplayName == null) {
            return this.getClass().getSimpleName();
        } else {
            return shortDisplayName;
        }
    }

    /**
     * Returns the last component of this Operator's path.
     */
    public String getName() {
        return path.getLastComponent();
    }

    /**
     * Return the enclosing container's name, the first component of this Operator's path.
     */
    public String getContainerName() {
        return path.getFirstComponent();
    }

    /**
     * Get the Operator's fully qualified name
     */
    public String getFullyQualifiedName() {
        return path.toString();
    }

    /**
     * Return the whole path
     */
    public Path getPath() {
        return path;
    }

    /**
     * Sets the Operator's display name.
     *
     * @param dn The display name to use.
     */
    public final void setDisplayName(String dn) {
        displayName = dn;
    }

    /**
     * Sets the Operator's short display name.
     *
     * @param sn The short display name.
     */
    public final void setShortDisplayName(String sn) {
        shortDisplayName = sn;
    }

    /**
     * Set the number of input and output ports for this Operator.
     *
     * @param numInputPorts
     * @param numOutputPorts
     */
    public void setPortHints(int numInputPorts, int numOutputPorts) {
        if (numInputPorts < 0) {
            throw new IllegalArgumentException("The number of input ports must be >= 0");
        } else if (numOutputPorts < 0) {
            throw new IllegalArgumentException("The number of output ports must be >= 0");
        }
        this.inputPortCount = numInputPorts;
        this.outputPortCount = numOutputPorts;
    }

    /**
     * Subclasses implement this as a type-checking method which verifies that the Operator's configuration is correct.
     *
     * @throws TypecheckException
     * @throws PropertyTypecheckException
     */
    public abstract void typecheck() throws PropertyTypecheckException, TypecheckException;

    /**
     * Override-able method for performing additional initializations.
     * @throws StreamBaseException
     */
    public void init() throws StreamBaseException {}

    /**
     * Return true iff this Operator has not been started.
     */
    public boolean hasNotYetStarted() {
        // True only in INITIALIZED. An operator that was shut down without ever starting does not
        // count as not yet started.
        return getState() == OperatorStates.INITIALIZED;
    }

    /**
     * Return true iff every registered thread has shutdown as its next state.
     */
    boolean areAllRunnableThreadsShutdown() {
        // True when no threads are registered.
        for (final OperatorThread thread : runnables) {
            if (thread.getNextState() != OperatorStates.SHUTDOWN) {
                return false;
            }
        }
        return true;
    }

    /**
     * Return true iff this Operator is dropping tuples.
     */
    public boolean isDroppingTuples() {
        return suspendBehavior == SuspendBehaviorStates.DROPPING_TUPLES;
    }

    /**
     * Return true iff this Operator is processing tuples.
     */
    public boolean isProcessingTuples() {
        return suspendBehavior == SuspendBehaviorStates.PROCESSING_TUPLES;
    }

    /**
     * Return true iff this Operator is running.
     */
    public boolean isRunning()  {
        return getState() == OperatorStates.STARTED;
    }

    /**
     * Return true iff this Operator is shutdown.
     */
    public boolean isShutdown()  {
        return getState() == OperatorStates.SHUTDOWN;
    }

    /**
     * Return true iff this Operator is suspended.
     */
    public boolean isSuspended()  {
        return getState() == OperatorStates.SUSPENDED;
    }

    /**
     * Processes one tuple at a time.
     *
     * @param inputPort The port from which this tuple was received. Zero-based.
     * @param theTuple the actual tuple
     * @throws StreamBaseException
     */
    public abstract void processTuple(int inputPort, Tuple theTuple) throws StreamBaseException;

    /**
     * Executes when the Operator is being resumed. The default implementation does nothing.
     *
     * @throws Exception
     */
    public void resume() throws Exception {
    }

    /**
     * Executes after this Operator has run {@link #resume}, each of its threads has acknowledged
     * the change in Operator state, and the Operator's state has been set to STARTED.
     * The default implementation does nothing.
     *
     * @throws Exception
     */
    public void resumed() throws Exception {
    }

    /** Override this method to calculate and return the size of this operator's state, in bytes.
     *  By default this method always returns zero bytes.
     */
    public int size() {
        return 0;
    }
    
    /** Method to determine whether an Operator thread should keep running.
     * This method can only be called from an Operator thread; otherwise it throws
     * {@link UnsupportedOperationException}.
     */
    public final boolean shouldRun() {
        final Thread cur = Thread.currentThread();
        // Only threads created by registerRunnable qualify. Calls from any other thread throw.
        if (!(cur instanceof OperatorThread)) {
            throw new UnsupportedOperationException("Can only be called from an operator thread");
        }
        OperatorThread operatorThread = (OperatorThread)cur;
        return operatorThread.shouldRun();
    }

    /**
     * Executes when the operator needs to be shut down. This method or {@link #postShutdown}
     * or both can be used to free the operator's resources. The default implementation does nothing.
     */
    public void shutdown() {
    }
    
    /**
     * This method will be called after the shutdown method and after the operator's
     * threads have accepted the shutdown. The default implementation does nothing.
     */
    public void postShutdown() {
    }

    /**
     * Shuts down the whole Operator, unless it is already shut down.
     */
    public void shutdownImpl() {
        // This must be read before the state changes below. Threads are started only by the first
        // resume. An operator that never started has threads that would never accept, so waiting
        // on them could only time out.
        final boolean hasStarted = getState() != OperatorStates.INITIALIZED;
        // If every runnable has already returned, the last thread has set SHUTDOWN on its own. In
        // that case neither shutdown() nor postShutdown() is called here.
        if (!isShutdown()) {
            try {
                // User code runs before the threads are told to stop. A RuntimeException from it
                // is logged so that the state change below still happens.
                shutdown();
            } catch(RuntimeException e) {
                getLogger().error("Error",e);
            }
            // Posting and the state update are done under stateMutex, as in suspendImpl and
            // resumeImpl, so these transitions cannot interleave.
            synchronized(stateMutex) {
                setOperatorThreadsToState(OperatorStates.SHUTDOWN);
                setState(OperatorStates.SHUTDOWN);
            }
            try {
                if (hasStarted) {
                    waitForAcceptance(OperatorStates.SHUTDOWN);
                }
            } catch (StreamBaseException e) {
                // A timed-out wait has already forced every thread and the operator to SHUTDOWN,
                // so logging is enough here.
                getLogger().error("Error",e);
            }
            try {
                postShutdown();
            } catch (RuntimeException e) {
                getLogger().error("Error",e);
            }
        }
    }

    /**
     * Executes when this Operator is instructed to suspend. The default implementation does nothing.
     *
     * @throws Exception
     */
    public void suspend() throws Exception {
    }

    /**
     * Set the Operator's suspend behavior. The suspend behavior can be either
     * {@link SuspendBehaviorStates#DROPPING_TUPLES} or {@link SuspendBehaviorStates#PROCESSING_TUPLES}.
     * Other values are logged as errors and leave the behavior unchanged.
     *
     * @param suspendBehavior the suspend behavior for this operator.
     */
    public void setSuspendBehavior(int suspendBehavior) {
        if ((suspendBehavior != SuspendBehaviorStates.DROPPING_TUPLES) && (suspendBehavior != SuspendBehaviorStates.PROCESSING_TUPLES)) {
            // Behaviors start at 1, so the name is at value minus one. For example
            // PROCESSING_TUPLES (2) gives index 1. The current value is always 1 or 2, because it
            // is set only by the constructor and by the branch below.
            Msg.error("Bad value {0} for suspend behavior, behavior is still {1}.", Integer.toString(suspendBehavior),suspendBehaviorAsStrings[this.suspendBehavior - 1]);
        } else {
            this.suspendBehavior = suspendBehavior;
        }
    }

    /**
     * Executes after this Operator has run {@link #suspend}, each of its threads has acknowledged
     * the change in Operator state, and the Operator's state has been set to SUSPENDED.
     * The default implementation does nothing.
     *
     * @throws Exception
     */
    public void suspended() throws Exception {
    }

    /**
     * Called internally by the server to suspend the Operator: runs {@link #suspend}, waits for each
     * thread to accept the state change to SUSPENDED, then runs {@link #suspended}.
     *
     * @param throwOnInvalidState If true, throw StreamBaseException if the Operator is not running.
     * @throws Exception 
     */
    public final void suspendImpl(boolean throwOnInvalidState) throws Exception {
        Msg.debug("Suspend called on Operator {0} while in state {1}.", path, getStateAsString());
        if (isRunning()) {
            // suspend() runs before anything is posted. If it throws, no thread is told anything
            // and the operator stays STARTED.
            suspend();
            synchronized(stateMutex) {
                setOperatorThreadsToState(OperatorStates.SUSPENDED);
                setState(OperatorStates.SUSPENDED);
            }
            // On timeout the exception propagates, suspended() is not called, and the operator is
            // left SHUTDOWN.
            waitForAcceptance(OperatorStates.SUSPENDED);
            suspended();
        } else {
            String diagnostic = Msg.format("Operator {0} cannot suspend, currently in state {1}.", path, getStateAsString());
            Msg.debug(diagnostic);
            if (throwOnInvalidState) {
                throw new StreamBaseException(diagnostic);
            }
        }
    }

    /**
     * Called when a remote node becomes active.
     * The default implementation does nothing.
     *
     * @param remoteNodeName
     */
    public void remoteNodeActive(String remoteNodeName) {
    }

    /**
     * Called when a remote node becomes unavailable.
     * The default implementation does nothing.
     *
     * @param remoteNodeName
     */
    public void remoteNodeUnavailable(String remoteNodeName) {
    }

    /**
     * Called when remote quorum is lost.
     * The default implementation does nothing.
     *
     * @param availabilityZoneName
     * @param reason
     */
    public void remoteQuorumLost(String availabilityZoneName, String reason) {
    }

    /**
     * Called when a partition is no longer active.
     * The default implementation does nothing.
     *
     * @param partitionName
     */
    public void partitionNotActive(String partitionName) {
    }
    
    /**
     * Called when a partition becomes active.
     * The default implementation does nothing.
     *
     * @param partitionName
     */
    public void partitionActive(String partitionName) {
    }

    /** Get a reference to the Java Operator's underlying Parameterizable Object.
     *  <p>
     * This implementation returns itself, if it is {@link Parameterizable}. Otherwise,
     * if {@link #setParameters} was not called, throws an {@link Error}.
     *
     * @return The parameterizable object.
     */
    public Parameterizable getParameters() {
        //If params was not already set, then either we set it to this (if this Object extends
        //Parameterizable itself) or we raise an error indicating that no params are available.
        if (params == null) {
            // On first use the operator itself becomes the parameters object if it is
            // Parameterizable. Otherwise an Error is thrown, not an exception.
            if (!(this instanceof Parameterizable)) {
                throw new Error("Java Operator " + this.getClass().getName() + " has no Parameterizable Object. Either implement Parameterizable or call setParameters");
            }
            params = (Parameterizable)this;
        }
        return params;
    }

    /**
     * Set a reference to the enclosed Parameterizable object (or a subclass).
     * @param params The Parameterizable Object.
     */
    public void setParameters(Parameterizable params) {
        this.params = params;
    }

    /**
     * Return an unmodifiable view of all of this Operator's threads.
     *
     * @return A collection of the Operator's threads.
     */
    public final Collection<OperatorThread> getRegisteredThreads() {
        return Collections.unmodifiableCollection(runnables);
    }

    /**
     * Returns an {@link InputStream} to the contents of a resource of this operator.
     *
     * @param resourceName A resource name, using "/" to delimit nested path components; a leading "/" is added if missing.
     * @return The requested resource, as an {@link InputStream} object.
     * @throws ResourceNotFoundException when the resource cannot be found, or there is no runtime yet
     * @throws StreamBaseException 
     */
    public InputStream getResourceContents(String resourceName) throws ResourceNotFoundException, StreamBaseException {
        if (caretaker != null) {
            String resource = resourceName;
            // For example, "conf/a.xml" becomes "/conf/a.xml". Without a runtime the exception
            // carries the name as given.
            if (!resource.startsWith("/")) {
                resource = "/" + resourceName;
            }

            return caretaker.getResourceContents(resource);
        } else {
            throw new ResourceNotFoundException(resourceName);
        }
    }

    /**
     * Returns a {@link java.io.File} for a resource of this operator.
     *
     * @param resourceName A resource name; a leading "/" is added if missing.
     * @return The requested resource, as a {@link File} object.
     * @throws ResourceNotFoundException
     * @throws StreamBaseException 
     */
    public File getResourceFile(final String resourceName) throws ResourceNotFoundException, StreamBaseException {
        if (caretaker != null) {
            String resource = resourceName;
            if (!resource.startsWith("/")) {
                resource = "/" + resourceName;
            }

            return caretaker.getResourceFile(resource);
        } else {
            throw new ResourceNotFoundException(resourceName);
        }
    }

    /**
     * Registers a new thread and associates it with this Operator.
     * <p>
     * This method can only be called before the Operator has started.
     * Registered threads are started when the Operator is first resumed.
     *
     * @param name the friendly name of the thread
     * @param operatorRunnable the Runnable to run in the thread
     * @param shouldInterrupt whether to interrupt the thread during state transitions
     * @param synchronizedShutdown whether operator shutdown should wait for the runnable to return
     * @throws StreamBaseException If called after the Operator has started
     */
    public final void registerRunnable(String name, Runnable operatorRunnable, boolean shouldInterrupt, boolean synchronizedShutdown) throws StreamBaseException {
        // Runnables can be registered only in INITIALIZED; a null runnable is ignored without
        // error.
        if (hasNotYetStarted()) {
            if (operatorRunnable != null) {
                if (Util.isEmpty(name)) {
                    // An unnamed runnable gets the path, ":" and a counter that starts at 1 per
                    // operator. The pattern "#" writes the counter without grouping, so 1000 stays
                    // "1000", not "1,000".
                    name = Msg.format("{0}:{1,number,#}", getPath(), ++runnableNumber);
                } else if (!name.contains(path.toString())) {
                    // A given name that does not contain the path string is made a child of the
                    // path. A name that already contains it is kept as is.
                    name = getPath().childString(name);
                }
                logger.debug(Msg.format("{0}: registering runnable: {1}", name, operatorRunnable.getClass().getName()));
                runnables.add(new OperatorThread(name, operatorRunnable, shouldInterrupt, synchronizedShutdown));
            }
        } else {
            throw new StreamBaseException(Msg.format("{0}: Too late to register a new thread.", new Object[] {getName()}));
        }
    }
    /**
     * Register a new thread and associate it with this Operator.
     *
     * @param name the friendly name of the thread
     * @param operatorRunnable the Runnable to run in thread.
     * @param shouldInterrupt
     * @throws StreamBaseException
     */
    public final void registerRunnable(String name, Runnable operatorRunnable, boolean shouldInterrupt) throws StreamBaseException{
        // Synchronized shutdown is on unless the internal property
        // OPERATOR_UNSYNCHRONIZED_SHUTDOWN is set.
        registerRunnable(name, operatorRunnable, shouldInterrupt, !InternalProperties.StreamBase.OPERATOR_UNSYNCHRONIZED_SHUTDOWN); 
    }
    /**
     * @throws StreamBaseException
     */
    public final void registerRunnable(Runnable operatorRunnable, boolean shouldInterrupt) throws StreamBaseException {
        registerRunnable(null, operatorRunnable, shouldInterrupt, !InternalProperties.StreamBase.OPERATOR_UNSYNCHRONIZED_SHUTDOWN); 
    }
    /**
     * @throws StreamBaseException
     */
    public final void registerRunnable(Runnable operatorRunnable) throws StreamBaseException {
        registerRunnable(null, operatorRunnable, true, !InternalProperties.StreamBase.OPERATOR_UNSYNCHRONIZED_SHUTDOWN); 
    }

    /**
     * Run the provided Runnable at the specified time.
     *
     * @param when the time when the Runnable should be run
     * @param r the Runnable to run
     * @return a Cancellable object that can be used to cancel the scheduled
     * execution.
     */
    public Cancellable scheduleRunnable(Date when, Runnable r)
    {
        return caretaker.scheduleCancellable(new Timestamp(when), r);
    }

    /**
     * Set the number of input ports that must be used by this Operator when used in an application.
     *
     * @param num The number of input ports
     * @throws PortMismatchException if the number differs from the previous input port count
     */
    protected void requireInputPortCount(int num) throws PortMismatchException {
        // The count is updated to num even when the exception below is thrown. For example, old 2
        // and num 3 leave the count at 3 and report 2 and 3.
        int oldPorts;
        if (caretaker != null) {
            oldPorts = caretaker.getInputPortCount();
            if (oldPorts != num) {
                caretaker.setInputPortCount(num);
            }
        } else {
            oldPorts = inputPortCount;
            inputPortCount = num;
        }
        if (oldPorts != num) {
            throw new PortMismatchException(loc, getName(), (byte) 1, oldPorts, num);
        }
    }

    /**
     * Returns null by default. Subclasses with dynamic port counts may override.
     * @throws TypecheckException
     */
    public PortCounts getPortCounts() throws TypecheckException {
        return null;
    }
    
    public int[] getAsyncInputPorts() {
        return null;
    }

    /**
     * Called internally by the server to resume the Operator: runs {@link #resume}, starts the
     * threads if needed, waits for each thread to accept the state change to STARTED, then runs {@link #resumed}.
     * @throws Exception 
     */
    public final void resumeImpl(boolean throwOnInvalidState) throws Exception {
        Msg.debug("Resume called on Operator {0} while in state {1}.", path, getStateAsString());
        // Resuming is allowed only from INITIALIZED or SUSPENDED, and only the first resume starts
        // the threads.
        if (hasNotYetStarted() || isSuspended()) {
            resume();
            synchronized(stateMutex) {
                setOperatorThreadsToState(OperatorStates.STARTED);
                setState(OperatorStates.STARTED);
                // Threads are started after STARTED is posted, so a new thread finds STARTED
                // pending and accepts it at its first shouldRun().
                possiblyStartThreads();
            }
            waitForAcceptance(OperatorStates.STARTED);
            resumed();
        } else {
            String diagnostic = Msg.format("Operator {0} cannot resume, currently in state {1}.", path, getStateAsString());
            Msg.debug(diagnostic);
            // If the Operator is running, it's okay to call this again
            // so only throw if it's not running.
            if (throwOnInvalidState && ! isRunning()) {
                throw new StreamBaseException(diagnostic);
            }
        }
    }


    /**
     * Returns the number of input ports for the Operator.
     *
     * @return The number of input ports
     */
    public final int getInputPortCount() {
        if (caretaker != null) {
            return caretaker.getInputPortCount();
        } else {
            return inputPortCount;
        }
    }

    /**
     * Returns the number of output ports for the Operator.
     *
     * @return The number of output ports.
     */
    public final int getOutputPortCount() {
        return caretaker != null ?
            caretaker.getOutputPortCount() : outputPortCount;
    }


    /**
     * Sends (or "emits") a single tuple to the indicated output port.
     *
     * @param port the zero-based output port number
     * @param tuple the tuple to send.
     * @throws StreamBaseException
     */
    public void sendOutput(int port, Tuple tuple) throws StreamBaseException {
        // Without a runtime the tuple is dropped silently; the same holds for the other sendOutput
        // variants.
        if (caretaker != null) {
            caretaker.sendOutput(port, tuple);
        }
    }

    /**
     * Sends (or "emits") a list of tuples to the indicated output port.
     *
     * @param port the zero-based output port number
     * @param tuples the list of tuples to send.
     * @throws StreamBaseException
     */
    public void sendOutput(int port, List<Tuple> tuples) throws StreamBaseException {
        if (caretaker != null) {
            caretaker.sendOutput(port, tuples);
        }
    }

    /**
     * Sends (or "emits") a single tuple to the given output port asynchronously.
     *
     * @param port The zero-based port number to send to
     * @param tuple The Tuple to send
     * @throws StreamBaseException
     */
    public void sendOutputAsync(int port, Tuple tuple) throws StreamBaseException {
        if (caretaker != null) {
            caretaker.sendOutputAsync(port, tuple);
        }
    }

    /**
     * Sends a list of tuples to the given output port asynchronously.
     *
     * @param port The zero-based port number to send to
     * @param tuples The list of Tuples to send
     * @throws StreamBaseException
     */
    public void sendOutputAsync(int port, List<Tuple> tuples) throws StreamBaseException {
        if (caretaker != null) {
            caretaker.sendOutputAsync(port, tuples);
        }
    }

    /**
     * Returns the {@link Schema} of the tuples expected on the given port.
     *
     * @param port A zero-based port number
     * @return The Schema of that port, or null if there is no runtime yet
     */
    public final Schema getInputSchema(int port) {
        if (caretaker != null) {
            return caretaker.getInputSchema(port);
        }
        return null;
    }

    /**
     * Returns the runtime {@link Schema} of the tuples expected on the given port.
     *
     * @param port A zero-based port number
     * @return The Schema of that port, or null if there is no runtime yet
     */
    public final Schema getRuntimeInputSchema(int port) {
        if (caretaker != null) {
            return caretaker.getRuntimeInputSchema(port);
        }
        return null;
    }

    /**
     * Returns the {@link Schema} of the tuples expected on the given port at typecheck time.
     *
     * @param port A zero-based port number
     * @return The Schema of the input port, or null if there is no runtime yet
     */
    public final Schema getTypecheckInputSchema(int port) {
        if (caretaker != null) {
            return caretaker.getTypecheckInputSchema(port);
        }
        return null;
    }

    /**
     * Returns the {@link Schema} of the specified output port of the Operator.
     * @param outputPort The zero-based port number to examine.
     * @return The Schema of the tuples produced on the specified output port, or null if there is no runtime yet.
     */
    public final Schema getOutputSchema(int outputPort) {
        if (caretaker != null) {
            return caretaker.getOutputSchema(outputPort);
        }
        return null;
    }
    
    /**
     * Evaluates an expression given the context of the given {@link Tuple}. 
     *
     * @param expr A StreamBase-compliant expression
     * @param ctx A Tuple to be used as the evaluation context
     * @return The result as a string, or "UNKNOWN" if called before runtime.
     * @throws StreamBaseException if there was an error evaluating the expression.
     */
    public String evaluate(String expr, Tuple ctx) throws StreamBaseException {
        // Before runtime the literal string "UNKNOWN" is returned, not an evaluation result.
        if (caretaker == null) {
            logger.warn("Cannot evaluate an expression before runtime");
            return "UNKNOWN";
        }
        return caretaker.eval(expr, ctx);
    }
    
    /**
     * Sets the value of a dynamic variable. Before runtime only a warning is logged.
     *
     * @param name The name of a dynamic variable.
     * @param value The value to assign.
     * @throws StreamBaseException
     */
    public void setDynamicVariable(String name, Object value) throws StreamBaseException {
        if (caretaker == null) {
            logger.warn("Cannot set a dynamic variable before runtime");
        } else {
            caretaker.setDynamicVariable( name, value );
        }
    }

    /**
     * Finds the named schema with the given name.
     *
     * @param schemaName The name of the schema to find.
     * @return The matching Schema object.
     */
    public Schema getNamedSchema(String schemaName) {
        return caretaker.getNamedSchema(schemaName);
    }

    /**
     * Obtain the {@link Schema} of the dynamic variables.
     * @return The dynamic variables Schema
     */
    public Schema getDynamicVariablesSchema() {
        return caretaker.getDynvarsSchema();
    }

    /**
     * Get the current dynamic variables Tuple.
     * @return The current dynamicVariables Tuple
     */
    public Tuple getDynamicVariables() throws TupleException {
        return caretaker.getDynvars();
    }

    /**
     * Write a named data value into managed runtime state.
     * If there is no runtime yet, this method returns <code>false</code>;
     * if the state is not in transactional memory or no transaction is active, an {@link UnsupportedOperationException}
     * is thrown.
     *
     * @param key Name of entry.
     * @param value {@link Serializable} data value.
     * @return <code>true</code> if the entry was set.
     */
    public final boolean setManagedState(String key, Serializable value) {
        // Returns false without a runtime, before any validation.
        if (caretaker == null) {
            return false;
        }

        // Both checks run before any read or write. The operator's data must be in transactional
        // memory, and the caller must be inside an active transaction.
        validateManagedState();
        caretaker.setManagedState(key, value);

        return true;
    }

    /**
     * Read back a named data value from managed runtime state.
     * If there is no runtime yet, this method returns <code>null</code>;
     * if the state is not in transactional memory or no transaction is active, an {@link UnsupportedOperationException}
     * is thrown.
     *
     * @param key Name of entry.
     * @return {@link Serializable} data value or <code>null</code> if there is no runtime yet.
     */
    public final Serializable getManagedState(String key) {
        if (caretaker == null) {
            return null;
        }

        validateManagedState();
        return caretaker.getManagedState(key);
    }

    /**
     * Check to see if a method call for managed state is valid. If it is not, throws
     * an {@link UnsupportedOperationException}.
     */
    private void validateManagedState() {
        // The internal storage method is compared here; getStorageMethod returns it translated to
        // the public type.
        if (caretaker.getDataStorageMethod() != com.melnodor.sb.client.internal.StorageMethod.TRANSACTIONAL_MEMORY) {
            throw new UnsupportedOperationException("Operator state not in transactional memory");
        }

        if (!Transaction.isActive()) {
            throw new UnsupportedOperationException("No active transaction");
        }
    }

    /**
     * Get the storage method for this operator's data.
     *
     * @return the storage method, or null if there is no runtime yet
     */
    public final StorageMethod getStorageMethod() {
        if (caretaker == null) {
            return null;
        }
        return OperatorUtil.translateToExternal(caretaker.getDataStorageMethod());
    }

    /**
     * Get the Transaction Isolation Level which applies to the data of this operator.
     *
     * @return the transaction isolation level, or null if there is no runtime yet
     */
    public final TransactionIsolationLevel getTransactionIsolationLevel() {
        if (caretaker == null) {
            return null;
        }
        return OperatorUtil.translateToExternal(caretaker.getTransactionIsolationLevel());
    }

    /**
     * Determine if in the absence of partitioning information the operator should
     * be threaded or sequential.
     *
     * @return <code>true</code> if the operator should be run
     * concurrently, or <code>false</code> to run in a single thread. By default false.
     */
    public boolean isConcurrentByDefault() {
        return false;
    }

    /**
     * Determine if the operator supports using transactional memory.
     *
     * @return true if and only if the operator supports data storage through
     * transactional memory. By default false.
     */
    public boolean supportsTransactionalMemory() {
        return false;
    }

    /**
     * Get a data directory for this operator.
     *
     * @return a valid path to the data directory
     * @exception IOException thrown if the directory could not be created.
     */
    public final java.nio.file.Path getDataDirectory() throws IOException
    {
        // Normal case, configured by the engine
        java.nio.file.Path path = StreamBaseEngineConfigurationNotifier.getEngineDataAreaPath();
        // A path configured by the engine is returned without being checked or created. Otherwise
        // the fallback is "engine-data-area" under the system property's directory, or under "."
        // when that property is unset.
        if (path == null) {
            String rootDirectory = System.getProperty("com.tibco.ep.dtm.engine.data.area");
            if (rootDirectory != null) {
                path = Paths.get(rootDirectory, "engine-data-area");
            } else {
                path = Paths.get(".", "engine-data-area");
            }

            // If not configured, and path location cannot be created, throw exception
            if (!path.toFile().mkdirs() && !path.toFile().exists()) {
                throw new IOException("Could not create " + path.toString());
            }
            // Checked only when assertions are enabled.
            assert path.toFile().exists() : path;
        }
        return path;
    }

    /**
     * Returns the runtime {@link Schema} of the specified output port of the Operator.
     *
     * @param port The zero-based port number to examine.
     * @return The runtime Schema of the tuples produced on the specified output port, or null if there is no runtime yet.
     */
    public final Schema getRuntimeOutputSchema(int port) {
        if (caretaker != null) {
            return caretaker.getRuntimeOutputSchema(port);
        }
        return null;
    }

    /**
     * Returns the typecheck {@link Schema} of the specified output port of the Operator.
     *
     * @param port The zero-based port number to examine.
     * @return The typecheck Schema of the tuples produced on the specified output port, or null if there is no runtime yet.
     */
    public final Schema getTypecheckOutputSchema(int port) {
        if (caretaker != null) {
            return caretaker.getTypecheckOutputSchema(port);
        }
        return null;
    }

    /**
     * Get the {@link CaptureTransformStrategy} that will be used for this Operator.
     */
    public final CaptureTransformStrategy getCaptureStrategy() {
        return cts;
    }

    /**
     * Set the CaptureTransformStrategy of this Operator, controlling how
     * captured Schemas are constructed.
     *
     * @param cts A CaptureTransformStrategy to use. Must not be {@link CaptureTransformStrategy#RAW}
     */
    public final void setCaptureStrategy(CaptureTransformStrategy cts)
    {
        // Only RAW is rejected; null is accepted.
        if (cts == CaptureTransformStrategy.RAW) {
            throw new IllegalArgumentException("RAW is not a legal CaptureTransformStrategy for this Operator");
        }
        this.cts = cts;
    }


    /**
     * Sets the {@link Schema} for the specified output port. Cannot specify null.
     *
     * @param port A zero-based port number.
     * @param outputSchema The Schema of the port.
     * @return the schema set for the port.
     * @throws TypecheckException if the schema is null
     */
    public final Schema setOutputSchema(int port, Schema outputSchema)
        throws TypecheckException
    {
        if (outputSchema == null) {
            // The message numbers ports from one, so port 0 is reported as "Output port 1".
            throw new TypecheckException(this, Msg.format("Output port {0} cannot have a null schema", port + 1));
        }
        if (caretaker != null) {
            return caretaker.setOutputSchema(port, outputSchema);
        } else {
            // Without a runtime the count grows to cover the highest port set, and it never
            // shrinks. For example, setting port 2 with a count of 1 gives 3.
            outputPortCount = (port + 1 > outputPortCount) ? port + 1 : outputPortCount;
            return outputSchema;
        }
    }

    /**
     * Set the path for this Operator. The path can only be set once.
     * Also names the Operator's logger after its class and path.
     *
     * @throws StreamBaseException if the path has already been set
     *
     * @param path The path to use; must be non-null.
     */
    public final void setPath(Path path) throws StreamBaseException {
        // EMPTY_PATH, compared by identity, marks an unset path. A second call fails before the
        // null check.
        if (this.path != Path.EMPTY_PATH) {
            throw new StreamBaseException("Name for an Operator should be set just once, already has value " + this.path);
        }
        if (path == null) {
            throw new NullPointerException("Null path");
        }

        this.path = path;
        // The logger is renamed to the class name, ".", then the path.
        logger = LoggerFactory.getLogger(String.format("%s.%s", this.getClass().getName(), path));
    }

    /**
     * Send an error string to the error stream. If there is no runtime yet, the message is logged.
     *
     * @param errorMessage The error message to send; must be non-null.
     */
    public void sendErrorOutput(String errorMessage) {
        // A null message throws IllegalArgumentException. The message is always logged at debug,
        // and logged at error only when there is no runtime.
        if(errorMessage == null) {
            throw new IllegalArgumentException("message must be non-null");
        }
        Msg.debug("{0}.sendErrorOutput - {1}", this.getClass(), errorMessage);
        if (caretaker == null) {
            Msg.error("{0}.sendErrorOutput - {1}", this.getClass(), errorMessage);
        } else {
            caretaker.emitError(false, errorMessage);
        }
    }

    /**
     * Send an exception to the error stream. If there is no runtime yet, the exception is logged.
     *
     * @param t The Throwable to send to the error stream.
     */
    public void sendErrorOutput(Throwable t) {
        // -1 and null mean that no port and no tuple apply.
        sendErrorOutput(t, -1, null);
    }

    /**
     * Send a Throwable to the error stream, together with the tuple and port
     * number that caused the error, if applicable. If there is no runtime yet, the Throwable is logged.
     *
     * @param t Throwable to send to the error stream; must be non-null.
     * @param whichPort The optional input port which caused the error, or -1 if not applicable.
     * @param currentTuple The optional faulty input tuple, or null if not applicable.
     */
    public void sendErrorOutput(Throwable t, int whichPort, Tuple currentTuple) {
        if (t == null) {
            throw new IllegalArgumentException("Exception must be non-null");
        }

        Msg.debug(t);
        Msg.debug("{0}.sendErrorOutput - {1}", this.getClass(), t);
        if (caretaker == null)
            Msg.error("{0}.sendErrorOutput - {1}", this.getClass(), t);
        else
            caretaker.emitError(false, t, whichPort, currentTuple);
    }

    /**
     * This runs before the constructor body, so setState in the constructor can already call
     * logger.isTraceEnabled(). setPath later replaces it with a logger named class name, ".",
     * path.
     */
    private Logger logger = LoggerFactory.getLogger(this.getClass());
    /**
     * Get the Logger to use in this Operator. Once the path is set, the name of this Logger
     * is the Operator's class name followed by its path.
     */
    protected Logger getLogger()
    {
        return logger;
    }

    /**
     * Get access to the table referenced by the name.
     *
     * @param name The name of the table to look up.
     * @return The accessor for the table.
     * @throws StreamBaseException If the table cannot be accessed.
     */
    public TableAccessor getTableAccessor(String name)
        throws StreamBaseException {
        return caretaker.getTableAccessor(name);
    }

    /** The Location associated with this Operator within the containing application 
     */
    private Location loc;

    /**
     * A null caretaker means there is no runtime, and most accessors above check for that.
     */
    void setCaretaker(OperatorCaretaker caretaker) {
        this.caretaker = caretaker;
    }

    /**
     * Set the reuseTuple flag (false by default).
     * @param reuse State of the reuse flag
     */
    protected void setReuseTuple(boolean reuse) {
        this.reuseTuple = reuse;
    }

    /**
     * Return the reuse flag.
     */
    public boolean getReuseTuple() {
        return reuseTuple;
    }

    /** A thread running a Runnable registered with the Operator
     */
    public class OperatorThread extends Thread {
        /**
         * A TimerTask to interrupt a thread.
         */
        private class OperatorTimerTask extends TimerTask {
            private final Thread _thread;
            OperatorTimerTask(Thread thread) {
                _thread = thread;
            }

            @Override
            public void run() {
                _thread.interrupt();
            }
        }

        private final Runnable _operatorRunnable;
        private int _nextState;
        private final Object _nextStateMutex;
        private final boolean _shouldInterrupt;
        private final boolean _synchronizedShutdown;
        private final Timer _timer;
        private final String _name;

        OperatorThread(String name, Runnable operatorRunnable, boolean shouldInterrupt, boolean synchronizedShutdown) {
            // The name has the form OperatorThread(name), and the timer's is
            // OperatorThreadTimer(name).
            super(createThreadName("OperatorThread", name));
            _name = name;
            _operatorRunnable = operatorRunnable;
            // NONE means no request is pending.
            _nextState = OperatorStates.NONE;
            _nextStateMutex = new SerializableObject();
            _shouldInterrupt = shouldInterrupt;
            _synchronizedShutdown = synchronizedShutdown;
            // Each operator thread owns a Timer, with its own daemon background thread, used only
            // for state-change timeouts. It is cancelled when run ends; a daemon thread cannot
            // keep the process alive when this thread never starts.
            _timer = new Timer(createThreadName("OperatorThreadTimer", name), true);
        }

        /**
         * @see java.lang.Thread#run()
         */
        @Override
        public void run() {
            try {
                // Registration is inside the try block, so a failure there is logged and the
                // thread still leaves through the finally block below.
                caretaker.registerThread(_name);
                _operatorRunnable.run();
            } catch (Throwable t) {
                getLogger().error("Fatal error", t);
                // The return does not skip the finally block, so a failed runnable still counts as
                // shut down.
                return;
            } finally {
                try {
                    // When this thread exits, for whatever reason, the
                    // operator catches this as a state change to shutdown
                    // and then marks itself as shutdown when all threads are
                    // shutdown.
                    synchronized (_nextStateMutex) {
                        // Accept whatever was pending first, so a waiter blocked in
                        // waitForAcceptance is notified. Then pin the state to SHUTDOWN, so that
                        // later posts are ignored and areAllRunnableThreadsShutdown counts this
                        // thread.
                        acceptNextState();
                        _nextState = OperatorStates.SHUTDOWN;
                        try {
                            // Cancelling the timer is what lets a synchronized waitForAcceptance
                            // return once this thread has exited. _nextState stays SHUTDOWN and
                            // never goes back to NONE, so the waiter's next _timer.schedule throws
                            // IllegalStateException and it returns.
                            _timer.cancel();
                        } catch (IllegalStateException ise) {
                            // Ignored.
                        }
                    }
                    // The last thread to exit moves the whole operator to SHUTDOWN. This check
                    // locks each thread's mutex in turn, not this thread's.
                    if (areAllRunnableThreadsShutdown()) {
                        setState(OperatorStates.SHUTDOWN);
                    }
                } finally {
                    // This is in an inner finally block so the thread is unregistered even if the
                    // state update above throws.
                    caretaker.unregisterThread();
                }
            }
        }

        /**
         * @return the value of the shouldInterrupt flag for this thread.
         */
        boolean shouldInterrupt() {
            return _shouldInterrupt;
        }

        /** Method to be called from within an Operator thread. The Operator thread should
         * check shouldRun() at convenient points within the execution of its run method,
         * and should exit if the method returns <code>false</code>. While suspended,
         * this method blocks until the Operator is resumed or shut down.
         *
         * @return <code>true</code> if the Operator in its current state should run.
         */
        public boolean shouldRun() {
            // Requests are handled as follows. With nothing pending, keep running. A pending
            // STARTED is accepted. A pending SHUTDOWN returns false without accepting; acceptance
            // then comes from run's finally block once the runnable returns. A pending SUSPENDED
            // is accepted, and the thread then blocks here until the next post.
            synchronized (_nextStateMutex) {
                // Not changing state-- just running
                if ((_nextState == OperatorStates.NONE) || (_nextState == OperatorStates.INITIALIZED)) {
                    // Have nothing to say.  Keep going.
                } else if (_nextState == OperatorStates.STARTED) {
                    acceptNextState();
                    // Continue State: RUNNING
                } else if (_nextState == OperatorStates.SHUTDOWN) {
                    //  We are in SHUTDOWN State.  Exit
                    //  'run' invocation.
                    return false;
                }

                else if (_nextState == OperatorStates.SUSPENDED) {
                    //  We are in SUSPENDED State.
                    //  Look to see if we are next entering RUNNING STATE
                    //  or entering the SHUTDOWN STATE.

                    acceptNextState();

                    // If no requested state change, wait for
                    // the request
                    while (_nextState == OperatorStates.NONE) {
                        // An interrupt while suspended is swallowed and the loop checks _nextState
                        // again. Only a posted STARTED or SHUTDOWN lets a suspended thread leave.
                        // The interrupt sent by waitForAcceptance on shutdown does not end the
                        // wait by itself; the notifyAll in postStateChange does.
                        try {
                            _nextStateMutex.wait();
                        } catch (final InterruptedException ex) {
                            // ignored
                        }
                    }

                    // Change to shutdown or come back up.

                    if (_nextState == OperatorStates.SHUTDOWN) {
                        // We have entered the SHUTDOWN state.
                        // Exit the 'run' invocation.
                        return false;
                    } else if(_nextState == OperatorStates.STARTED) {
                        acceptNextState();
                        // Continue State: RUNNING
                    } else {
                        throw new IllegalStateException("BUG: Expected to enter STARTING");
                    }
                } else {
                    throw new RuntimeException("BUG: Unknown state, " + Integer.toString(_nextState));
                }
                return true;
            }
        }

        /** Accept a pending state request and notify any waiters.
         */
        private void acceptNextState() {
            // The caller must hold _nextStateMutex; notifyAll would throw
            // IllegalMonitorStateException otherwise.
            assert holdsLock(_nextStateMutex);
            _nextState = OperatorStates.NONE;
            _nextStateMutex.notifyAll();
        }

        /**
         * @return the next state or {@link OperatorStates#NONE}.
         */
        int getNextState() {
            synchronized (_nextStateMutex) {
                return _nextState;
            }
        }

        /** Method by which the Operator can notify its thread that there has been a change in
         * Operator state. A thread should not have more than one state posted at any given
         * time. Posts after shutdown are ignored.
         *
         * @param state An operator state from {@link OperatorStates}.
         */
        void postStateChange(int state) {
            synchronized (_nextStateMutex) {
                // Can ignore post for state after shutdown
                if (_nextState != OperatorStates.SHUTDOWN) {
                    // Only one request may be pending per thread; posting over an unaccepted one
                    // throws. Once SHUTDOWN is pending or accepted it sticks, and later posts are
                    // dropped silently.
                    if (_nextState != OperatorStates.NONE) {
                        throw new IllegalStateException("BUG: Thread not awaiting state");
                    }
                    _nextState = state;
                    _nextStateMutex.notifyAll();
                }
            }
        }

        /** Wait in a loop until the last requested state change has been accepted by
         * this thread. Each wait is bounded by the Operator's state change timeout.
         * <p>
         * If the pending state is shutdown, this thread is interrupted so it
         * can shut down.
         * @throws StreamBaseException if the state change timed out
         */
        void waitForAcceptance() throws StreamBaseException {
            synchronized (_nextStateMutex) {
                // For SHUTDOWN the operator thread is interrupted so that blocking calls inside
                // the runnable can return. A synchronized wait is skipped when the caller is
                // itself an OperatorThread. If the caller were this very thread, it would be
                // waiting for an acceptance that only it could give, in run's finally block.
                if (_nextState == OperatorStates.SHUTDOWN) {
                    // If asked to shut down then interrupt the thread
                    this.interrupt();
                    if (_synchronizedShutdown) {
                        // An operator thread does not wait for the shutdown of another
                        if (Thread.currentThread() instanceof OperatorThread) {
                            return;
                        }
                    } else {
                        // If not synchronized shutdown, don't wait.
                        return;
                    }
                }
                // Each pass arms a one-shot timer task that interrupts the waiting thread after
                // stateChangeTimeout ms (10000 by default), and that interrupt turns into the
                // timeout exception below. For a non-synchronized thread a pending SHUTDOWN ends
                // the wait at once. A synchronized thread keeps waiting until the state is
                // accepted (_nextState back to NONE) or until the timer has been cancelled.
                while ((_nextState != OperatorStates.NONE) && (_synchronizedShutdown || (_nextState != OperatorStates.SHUTDOWN))) {
                    final TimerTask timerTask = new OperatorTimerTask(Thread.currentThread());
                    try {
                        // A fresh task is created each pass because a cancelled TimerTask cannot
                        // be scheduled again. Here schedule can only fail because the timer itself
                        // was cancelled, and that happens only when run has ended.
                        _timer.schedule(timerTask, stateChangeTimeout);
                    } catch (final IllegalStateException ise) {
                        // The timer was cancelled elsewhere.
                        return;
                    }
                    try {
                        // The timer task interrupts this wait after the timeout
                        _nextStateMutex.wait();
                    } catch (final InterruptedException ie) {
                        throw new StreamBaseException(String.format("Operator '%s', Class '%s' timed out on state change to %s", path, _operatorRunnable.getClass().getName(), OperatorStates.states.get(_nextState)));
                    }
                    // A wakeup from notifyAll arrives before the timeout. This task is cancelled
                    // so it cannot interrupt the thread during a later, unrelated wait.
                    timerTask.cancel();
                }
            }
        }
        
        void shutdown() {
            _nextState = OperatorStates.SHUTDOWN;
        }
    }
    /**
     * Returns true if this operator is to start when its enclosing application is
     * started, false otherwise.
     */
    public boolean getStartWithApp() {
        return startWithApp;
    }

    /**
     * Returns the state of this operator. Use the OperatorStates static inner
     * class to compare operator state numbers.
     */
    int getState() {
        synchronized(stateMutex) {
            return state;
        }
    }

    /**
     * Returns an English language representation of the operator's current state.
     */
    public String getStateAsString() {
        synchronized(stateMutex) {
            // getState takes the same lock again, which is allowed because Java monitors are
            // reentrant.
            return OperatorStates.states.get(getState());
        }
    }
    
    /**
     * Sets whether or not this operator is to start when its enclosing application 
     * is started.
     *
     * @param startApp Whether or not to start the Operator with the enclosing Application.
     */
    public void setStartWithApp(boolean startApp) {
        startWithApp = startApp;
    }

    /** Sets the timeout value for the operator to change states in milliseconds.
     *
     * @param stateChangeTimeout the maximum amount of time to wait in milliseconds to change states.
     */
    public void setStateChangeTimeout(int stateChangeTimeout) {
        // The value is not checked here. It is used as a Timer delay, and Timer.schedule rejects a
        // negative delay with IllegalArgumentException. A zero delay fires at once, so any wait
        // that has to block times out.
        this.stateChangeTimeout = stateChangeTimeout;
    }

    /**
     * Return the state change timeout set on this operator
     */
    public int getStateChangeTimeout() {
        return stateChangeTimeout;
    }
    /**
     * Sets the state of the operator.
     *
     * @param newState Operator state to set, from {@link OperatorStates}
     */
    public void setState(int newState) {
        synchronized(stateMutex) {
            // The trace message is formatted only when trace is enabled.
            if (logger.isTraceEnabled()) {
                logger.trace(Msg.format("Changing operator {0} state to {1}", getName(), String.valueOf(newState)));
            }
            state = newState;
        }
    }

    /**
     * Sets the Location for this Operator from the given item.
     */
    public void setLocation(LocatedItem li) {
        loc = li.getLocation();
    }

    /** Returns the Location for this Operator.  May be null.
     * Implementation of {@link LocatedItem}.
     */
    @Override
    public Location getLocation() {
        return loc;
    }

    /** Returns the Location for the specified property on this Operator.
     * For XML locations this is the sub-location for the property, otherwise the Operator's location.
     */
    public Location getLocation(String propertyName) {
        // Returns null when no location has been set.
        if (loc instanceof XmlLocation) {
            return ((XmlLocation)loc).subLocationForParam(propertyName);
        } else {
            return loc;
        }
    }

    /** The levels that can be used to control the logging level
     *  of an operator's logger.
     */
    public enum LogLevel {
        /**
         * OFF and ALL use the int extremes, so they sit above and below every other level.
         */
        OFF(Integer.MAX_VALUE),
        ERROR (40000),
        WARN(30000),
        INFO(20000),
        DEBUG(10000),
        TRACE(5000),
        ALL(Integer.MIN_VALUE);

        private int val;
        LogLevel(int val) {
            this.val = val;
        }
        int intLevel() {
            return val;
        }
    }

    /**
     * Set the log level on the provided logger. This method currently only supports
     * underlying log4j and logback implementations of the slf4j interface. 
     * <p>
     * The specific classes looked for are:
     * <ul><li> ch.qos.logback.classic.Logger</li>
     * <li> org.slf4j.impl.Log4jLoggerAdapter (which wraps the log4j Logger class)
     * </ul>
     * @param logger The logger object to modify
     * @param level String representation of a {@link LogLevel} to set.  
     * @throws StreamBaseException  If the logging level
     * cannot be set.
     */
    public static void setLogLevel(Logger logger, String level) throws StreamBaseException {
        // Enum.valueOf matches names exactly and case-sensitively. "debug" throws
        // IllegalArgumentException, not StreamBaseException, and a null name throws
        // NullPointerException.
        setLogLevel(logger, LogLevel.valueOf(level));
    }

    /**
     * Set the log level on the provided logger. This method currently only supports
     * underlying log4j and logback implementations of the slf4j interface. The specific 
     * classes looked for are:
     * <ul><li> ch.qos.logback.classic.Logger</li>
     * <li> org.slf4j.impl.Log4jLoggerAdapter (wrapping the log4j Logger class)
     * </ul>
     *
     * @param logger The logger object to modify
     * @param level A {@link LogLevel} to set.  Must be non-null.
     * @throws StreamBaseException If the logging level
     * cannot be set, for example because the logger is of neither supported type.
     */
    public static void setLogLevel(Logger logger, LogLevel level) throws StreamBaseException {
        try {
            // first, try to use logback
            final Class<?> loggerClass = Class.forName("ch.qos.logback.classic.Logger");
            if (loggerClass.isInstance(logger)) {
                final Class<?> levelClass = Class.forName("ch.qos.logback.classic.Level");
                final Method toLevelMethod = levelClass.getMethod("toLevel", int.class);
                // static method, so invoked with a null target
                final Object levelObj = toLevelMethod.invoke(null, level.intLevel());
                final Method m = loggerClass.getMethod("setLevel", levelClass);
                m.invoke(logger, levelClass.cast(levelObj));
                return;
            }
        } catch (ClassNotFoundException ex) {
            // logback is not available; try log4j
        } catch (Exception ex) {
            // Any other reflective failure on the logback path is wrapped at once, without trying
            // log4j.
            throw new StreamBaseException("Unable to explicitly set the log level: " + ex.getLocalizedMessage(), ex);
        }
        try {
            // now try log4j
            final Class<?> slf4jLog4j = Class.forName("org.slf4j.impl.Log4jLoggerAdapter");
            if (!slf4jLog4j.isInstance(logger)) {
                throw new StreamBaseException("Unable to explicitly set the log level: Logger object is not of expected type 'ch.qos.logback.classic.Logger' or 'org.slf4j.impl.Log4jLoggerAdapter'.");
            }
            final Class<?> levelClass = Class.forName("org.apache.log4j.Level");
            final Method toLevelMethod = levelClass.getMethod("toLevel", int.class);
            int log4jLevel = 0;
            // The values map to log4j Level ints. TRACE falls through to DEBUG, so on log4j a
            // TRACE request sets the same level as DEBUG.
            switch (level) {
                case ALL:
                    log4jLevel = Integer.MIN_VALUE;
                    break;
                case TRACE:
                    // fall-through
                case DEBUG:
                    log4jLevel = 10000;
                    break;
                case INFO:
                    log4jLevel = 20000;
                    break;
                case WARN:
                    log4jLevel = 30000;
                    break;
                case ERROR:
                    log4jLevel = 40000;
                    break;
                case OFF:
                    log4jLevel = Integer.MAX_VALUE;
                    break;
                default:
                    logger.warn("Unexpected log level while setting log4j backend: " + level.toString());
                    // Every current LogLevel constant has a case above; any other value becomes
                    // INFO.
                    log4jLevel = 20000;
                    break;
            }

            final Object levelObj = toLevelMethod.invoke(null, log4jLevel);

            // get the wrapped log4j logger
            Field loggerField = logger.getClass().getDeclaredField("logger");
            loggerField.setAccessible(true);
            final Class<?> categoryClass = Class.forName("org.apache.log4j.Category");
            // setLevel is looked up on Category, the class that declares it.
            final Method m = categoryClass.getDeclaredMethod("setLevel", levelClass);
            m.invoke(loggerField.get(logger), levelClass.cast(levelObj));
        } catch (Exception ex) {
            throw new StreamBaseException("Unable to explicitly set the log level: " + ex.getLocalizedMessage(), ex);
        }
    }

    /**
     * Get a {@link RuntimeEnvironment} object, which contains details of the actual runtime environment.
     * @return The {@link RuntimeEnvironment} object, or null if there is no runtime.
     */
    public RuntimeEnvironment getRuntimeEnvironment() {
        return (caretaker == null ? null : caretaker.getRuntimeEnvironment());
    }

    /** Gets whether this Operator is being executed inside a runtime environment.
     * @return <code>true</code> if the Operator is at runtime, otherwise <code>false</code>.
     */
    public boolean isRuntime() {
        return (caretaker == null ? false : caretaker.isRuntime());
    }

    /**
     * Get a {@link ConfigurationAccessor} for this Operator.
     * @return The {@link ConfigurationAccessor} object, which is the no-op object if there is no runtime
     */
    public ConfigurationAccessor getOperatorConfigurationAccessor() {
        return (caretaker == null ? OP_CONFIG_MGR_NO_CONF : caretaker.getOperatorConfigurationAccessor());
    }

    /** Gets a connection to the given StreamBase data source.
     * @param name
     * @return {@link Connection}, or null if there is no runtime
     * @throws StreamBaseException
     */
    public Connection getDataSourceConnection(String name) throws StreamBaseException {
        return (caretaker == null ? null : caretaker.getDataSourceConnection(name));
    }

    /** 
     * @param prefix
     * @param key
     * @return Schema
     */
    public Schema getSchemaForCapture(String prefix, int key) {
        return caretaker.getSchemaForCapture(prefix, key);
    }

    /**
     * @param s
     * @return TupleCaptureTransformer
     * @throws StreamBaseException
     */
    public TupleCaptureTransformer getTupleCaptureTransformer(Schema s) throws StreamBaseException {
        return caretaker.getTupleCaptureTransformer(s);
    }

    /**
     * For example, ("OperatorThread", "x") gives "OperatorThread(x)".
     */
    private String createThreadName(String baseName, String specialization) {
        assert specialization != null;
        return baseName + "(" + specialization + ")";
    }

    /**
     * Operators can specialize this method to return true if
     * they are passthru operators.
     * By default, return false.
     *
     * @return true If operator is declared as a passthru operator
     */
    public boolean isPassthruOperator() {
        return false;
    }

    /**
     * This zero-length array is shared by all callers; having no elements, it cannot be changed.
     */
    private static final String NO_KEYWORDS[] = new String[0];

    /**
     * Operators can specialize this method to associate themselves with one or more
     * searchable keywords.
     *
     * @return an array of strings, by default a zero-length array.
     */
    @Deprecated
    public String[] getSearchKeywords() {
        return NO_KEYWORDS;
    }

    /**
     * Returns whether this operator allows concurrent invocation on
     * multiple threads.
     * By default, this method returns true.
     * @return true if the operator supports concurrent invocation.
     */
    public boolean allowsConcurrency() {
        return true;
    }

    private static final Schema NO_PROPOSED_SCHEMAS[] = new Schema[0];
    /**
     * Operators can override this to propose input schemas for
     * a given input port name. By default returns an empty array.
     *
     * @param inputPortName The string name of the input port.
     * @return The proposed schemas for that input port.
     */
    public Schema[] getProposedInputSchemas(String inputPortName) {
        return NO_PROPOSED_SCHEMAS;
    }

    /**
     * Operators can override this to propose output schemas for
     * a given output port name. By default returns an empty array.
     *
     * @param outputPortName The string name of the output port.
     * @return The proposed schemas for that output port.
     */
    public Schema[] getProposedOutputSchemas(String outputPortName) {
        return NO_PROPOSED_SCHEMAS;
    }

    /**
     * @return true if Operator supports OperatorArtifactManager; by default false
     */
    public boolean supportsArtifacts() {
        return false;
    }

    /**
     * @return OperatorArtifactManager for this operator
     */
    public OperatorArtifactManager getArtifactManager() {
        // The manager is looked up by fully qualified name, so the result depends on setPath
        // having been called.
        return OperatorArtifactManager.getOperatorArtifactManager( getFullyQualifiedName() );
    }

    /**
     * Returns the lock provided by the runtime for this operator.
     */
    public Lock getLock() {
        return caretaker.getLock();
    }

}
