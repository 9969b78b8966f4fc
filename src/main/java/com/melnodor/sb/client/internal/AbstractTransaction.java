/*
 * Runs a unit of work inside a platform transaction when the transactional runtime is present, and
 * runs it directly otherwise. A caller invokes executeTask, which marks the task as current on its
 * thread. It then runs executeTaskImpl inline, or starts a new transaction whose run method calls
 * executeTaskImpl and turns a StreamBaseException into a Rollback. Static flags shared by all
 * instances decide whether the runtime counts as present and whether transactions are only
 * simulated for tests. Finalizers registered during the task through addTaskFinalizer run when
 * executeTask ends.
 */
package com.melnodor.sb.client.internal;

import com.kabira.platform.Transaction;
import com.melnodor.sb.StreamBaseException;

import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractTransaction extends Transaction {
    /**
     * Runtime presence is inferred from a system property when the class loads; the static setters
     * below can override it later.
     */
    private static boolean m_transactionalRuntime = System.getProperty("com.kabira.platform.engine.name") != null;
    /**
     * Value restored by resetTransactionalRuntime; setTransactionalRuntime and
     * forceTransactionalRuntime store here the value in effect before they switch it on.
     */
    private static boolean m_originalRuntimeValue = m_transactionalRuntime;
    private static boolean m_simulation = false;

    private static final Logger _LOGGER = LoggerFactory.getLogger(AbstractTransaction.class);

    static {
        if (m_transactionalRuntime) {
            _LOGGER.debug("Transactional services available");
        } else {
            _LOGGER.warn("Transactional services not available");
        }
    }

    public abstract void executeTaskImpl() throws StreamBaseException;

    /**
     * Never null or NONE after construction, because the constructor replaces both with the
     * default level.
     */
    private final TransactionIsolationLevel level;
    private final String id;
    private static final ThreadLocal<Boolean> ABSTRACT_TRANSACTION_ACTIVE = ThreadLocal
            .withInitial(() -> Boolean.FALSE);
    private final List<Runnable> taskFinalizers = new LinkedList<>();
    /**
     * The task that was current on this thread when executeTask began, restored at the end so
     * nested tasks unwind like a stack: while A runs B, CURRENT_TASK is B, and afterwards it is A
     * again.
     */
    private AbstractTransaction encompassingTask;
    private static final ThreadLocal<AbstractTransaction> CURRENT_TASK = ThreadLocal
            .withInitial(() -> null);

    public AbstractTransaction(final String id,
                               final TransactionIsolationLevel isolationLevel) {
        super(id);
        this.id = id;
        this.level = isolationLevel == null
                || isolationLevel == TransactionIsolationLevel.NONE
                ? TransactionIsolationLevel.getDefaultValue()
                : isolationLevel;
    }

    /**
     * Called when start executes the transaction; wrapping the failure in Rollback aborts the
     * transaction and keeps the original exception as its cause.
     */
    public void run() throws Rollback {
        try {
            executeTaskImpl();
        } catch ( StreamBaseException e ) {
            throw new Rollback( "Aborting transaction " + this.id, e );
        }
    }

    public final void executeTask() throws StreamBaseException {
        try {
            encompassingTask = CURRENT_TASK.get();
            CURRENT_TASK.set( this );
            if ( m_transactionalRuntime ) {
                // When a transaction is already active, the work joins it instead of starting a
                // second one.
                if ( isTransactionActive() ) {
                    executeTaskImpl();
                } else {
                    try {
                        this.start( this.level.createTransactionProperties(
                                this.id ) );
                    } catch ( InvocationRunException exception ) {
                        // rethrowException always throws, so a failed start never returns normally
                        // from here.
                        rethrowException( exception );
                    }
                }
            } else {
                executeTaskImpl();
            }
        } catch ( UnsatisfiedLinkError e ) {
            throw new StreamBaseException(
                    "Attempted to use a transactional service and not running on the transactional runtime",
                    e );
        } finally {
            // Finalizers run in the order they were added, even when the task failed. They are
            // then cleared so a second run of this object does not repeat them, also when one
            // throws.
            try {
                taskFinalizers.forEach( Runnable::run );
            } finally {
                taskFinalizers.clear();
                assert CURRENT_TASK.get() == this : this + " vs "
                        + CURRENT_TASK.get();
                CURRENT_TASK.set( encompassingTask );
            }
        }
    }

    /**
     * Under simulation this is false even though the runtime flag is true, so executeTask goes
     * through start, which then runs the task inline.
     */
    public static boolean isTransactionActive() {
        return AbstractTransaction.transactionAvailable() && !m_simulation
                && com.kabira.platform.Transaction.isActive();
    }

    public static String getAbstractTransactionIdentifier() {
        if ( transactionAvailable() ) {
            if ( !m_simulation ) {
                return com.kabira.platform.Transaction.getIdentifier().toString();
            } else {
                assert m_simulation;
                return "SimulatedTransactionForTesting";
            }
        } else {
            throw new IllegalStateException(
                    "Cannot get transaction identifier if no transaction available" );
        }
    }

    /**
     * Must be called on the thread running executeTask; with assertions disabled and no current
     * task, the dereference below throws NullPointerException.
     */
    public static void addTaskFinalizer( Runnable runnable ) {
        AbstractTransaction currentTask = CURRENT_TASK.get();
        assert currentTask != null : "Cannot add task finalizer outside of task";
        currentTask.taskFinalizers.add( runnable );
    }

    /**
     * Enables simulation for tests: transactionAvailable reports true, but start runs tasks inline
     * without a platform transaction. resetTransactionalRuntime undoes this.
     */
    public static void setTransactionalRuntime() {
        assert !m_simulation : "Setting transactional runtime twice.";
        m_originalRuntimeValue = m_transactionalRuntime;
        m_simulation = true;
        m_transactionalRuntime = true;
    }

    /**
     * Marks the runtime present without simulation, so executeTask starts real platform
     * transactions.
     */
    public static void forceTransactionalRuntime() {
        m_originalRuntimeValue = m_transactionalRuntime;
        m_transactionalRuntime = true;
    }

    public static void resetTransactionalRuntime() {
        m_simulation = false;
        m_transactionalRuntime = m_originalRuntimeValue;
    }

    public static boolean isSimulation() {
        return m_simulation;
    }

    /**
     * The properties come from the isolation level and are ignored in simulation.
     */
    void start( Properties properties ) throws StreamBaseException {
        if ( m_simulation ) {
            executeTaskImpl();
        } else {
            execute( properties );
        }
    }

    /**
     *  Take the exception that was thrown from the task and re-throw its
     *  cause if that is an {@link Error}, otherwise re-throw the given
     *  exception itself.
     * @param exception
     */
    private void rethrowException( InvocationRunException exception ) {
        assert exception.getCause() != null : exception;

        Throwable e = exception.getCause();

        _LOGGER.debug( "Transaction " + this.id + " aborted ", e );

        // Errors such as AssertionError surface unwrapped; any other cause stays inside the
        // InvocationRunException that is rethrown.
        if ( e instanceof Error ) {
            throw (Error) e;
        }

        throw exception;
    }

    public static boolean transactionAvailable() {
        return m_transactionalRuntime;
    }
}
