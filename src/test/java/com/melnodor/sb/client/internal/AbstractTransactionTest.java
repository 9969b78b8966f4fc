/*
 * Tests how AbstractTransaction runs tasks in three modes: inside a platform transaction when a
 * transactional runtime is forced, inline on the caller's thread when there is none, and directly
 * with a fixed identifier under simulation. Task wraps a lambda body and records the isolation
 * level handed to execute, so a null record shows that no platform transaction was started. The
 * runtime mode is static state shared by all tests, so resetRuntime clears it after each one. The
 * tests also cover finalizer order, how failures surface, isolation-level fallback, and operator
 * managed state kept in transactional memory.
 */
package com.melnodor.sb.client.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.kabira.platform.Transaction;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.StreamBaseURI;
import com.melnodor.sb.operator.OperatorServicesTest.Plain;
import com.melnodor.sb.operator.StandInEngine;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class AbstractTransactionTest {
    /**
     * Lets test bodies throw StreamBaseException, which a plain Runnable could not.
     */
    interface Body {
        void run() throws StreamBaseException;
    }

    /** A task that runs its body and records the isolation level that the platform was given. */
    static class Task extends AbstractTransaction {
        private final Body body;
        /**
         * Stays null unless execute runs, so tests can tell whether the platform was asked to
         * start a transaction.
         */
        String isolationLevel;

        Task(String id, TransactionIsolationLevel level, Body body) {
            super(id, level);
            this.body = body;
        }

        /**
         * Uses the id "task" and READ_COMMITTED for tests that do not care about either.
         */
        Task(Body body) {
            this("task", TransactionIsolationLevel.READ_COMMITTED, body);
        }

        @Override
        public void executeTaskImpl() throws StreamBaseException {
            body.run();
        }

        /**
         * Captures the level from the properties before delegating, so the recorded value is
         * exactly what the platform received.
         */
        @Override
        public void execute(Transaction.Properties properties) {
            isolationLevel = properties.getIsolationLevel();
            super.execute(properties);
        }
    }

    /**
     * The runtime mode is static, so without this reset a forced or simulated runtime would leak
     * into the next test.
     */
    @AfterEach
    void resetRuntime() {
        AbstractTransaction.resetTransactionalRuntime();
    }

    @Test
    void tasksRunInAPlatformTransactionThatNestedTasksJoin() throws Exception {
        AbstractTransaction.forceTransactionalRuntime();
        List<String> ids = new ArrayList<>();
        new Task("outer", null, () -> {
            assertTrue(AbstractTransaction.isTransactionActive());
            ids.add(AbstractTransaction.getAbstractTransactionIdentifier());
            // The nested task runs inside the outer body while a transaction is active, so it
            // joins that transaction instead of starting its own.
            new Task(() -> ids.add(AbstractTransaction.getAbstractTransactionIdentifier())).executeTask();
        }).executeTask();
        // Only the prefix is checked: the identifier begins with the outer task's id, and the rest
        // is not fixed by this test.
        assertTrue(ids.get(0).startsWith("outer"), ids.get(0));
        assertEquals(ids.get(0), ids.get(1), "the nested task joins the active transaction");
        assertFalse(AbstractTransaction.isTransactionActive());
    }

    @Test
    void withoutATransactionalRuntimeTasksRunInline() throws Exception {
        Thread caller = Thread.currentThread();
        Task task = new Task(() -> {
            assertSame(caller, Thread.currentThread());
            assertFalse(Transaction.isActive());
        });
        // With no runtime forced, the body runs on the calling thread, execute is never reached,
        // and there is no identifier to ask for.
        task.executeTask();
        assertNull(task.isolationLevel, "no platform transaction was started");
        assertFalse(AbstractTransaction.transactionAvailable());
        assertThrows(IllegalStateException.class, AbstractTransaction::getAbstractTransactionIdentifier);

        // Forcing and resetting the runtime switch transactionAvailable on and off.
        AbstractTransaction.forceTransactionalRuntime();
        assertTrue(AbstractTransaction.transactionAvailable());
        AbstractTransaction.resetTransactionalRuntime();
        assertFalse(AbstractTransaction.transactionAvailable());
    }

    @Test
    void simulationRunsTasksDirectlyWithAFixedIdentifier() throws Exception {
        // This call selects simulation mode: tasks run without a platform transaction but still
        // report an identifier.
        AbstractTransaction.setTransactionalRuntime();
        assertTrue(AbstractTransaction.isSimulation());
        List<String> ids = new ArrayList<>();
        Task task = new Task(() -> {
            assertFalse(Transaction.isActive());
            ids.add(AbstractTransaction.getAbstractTransactionIdentifier());
        });
        task.executeTask();
        assertEquals(List.of("SimulatedTransactionForTesting"), ids);
        assertNull(task.isolationLevel);
    }

    /**
     * Each finalizer runs when the task that registered it ends, so the inner one runs first and
     * the outer ones follow in registration order. They still run when the body throws, and the
     * original exception reaches the caller unchanged.
     */
    @Test
    void finalizersRunInOrderPerNestedTaskEvenOnFailure() {
        List<String> log = new ArrayList<>();
        StreamBaseException failure = new StreamBaseException("fail");
        StreamBaseException thrown = assertThrows(StreamBaseException.class, () -> new Task(() -> {
            AbstractTransaction.addTaskFinalizer(() -> log.add("outer 1"));
            new Task(() -> AbstractTransaction.addTaskFinalizer(() -> log.add("inner"))).executeTask();
            AbstractTransaction.addTaskFinalizer(() -> log.add("outer 2"));
            throw failure;
        }).executeTask());
        assertSame(failure, thrown);
        assertEquals(List.of("inner", "outer 1", "outer 2"), log);
    }

    @Test
    void failuresInAPlatformTransaction() {
        AbstractTransaction.forceTransactionalRuntime();
        StreamBaseException failure = new StreamBaseException("fail");
        // Inside a platform transaction, a StreamBaseException arrives wrapped twice:
        // InvocationRunException, then Rollback, then the original.
        Transaction.InvocationRunException e = assertThrows(Transaction.InvocationRunException.class,
            () -> new Task(() -> { throw failure; }).executeTask());
        assertTrue(e.getCause() instanceof Transaction.Rollback);
        assertSame(failure, e.getCause().getCause());

        // An Error is not wrapped and reaches the caller as the same instance.
        StackOverflowError error = new StackOverflowError();
        assertSame(error, assertThrows(StackOverflowError.class, () -> new Task(() -> { throw error; }).executeTask()));
    }

    @Test
    void aNullOrNoneIsolationLevelFallsBackToTheDefault() throws Exception {
        AbstractTransaction.forceTransactionalRuntime();
        // Null and NONE both fall back to the name of getDefaultValue(); READ_COMMITTED is passed
        // through by its own name.
        for (TransactionIsolationLevel level : new TransactionIsolationLevel[] {null, TransactionIsolationLevel.NONE,
            TransactionIsolationLevel.READ_COMMITTED}) {
            Task task = new Task("t", level, () -> { });
            task.executeTask();
            assertEquals(level == TransactionIsolationLevel.READ_COMMITTED ? "READ_COMMITTED"
                : TransactionIsolationLevel.getDefaultValue().name(), task.isolationLevel);
        }
    }

    /**
     * Managed state needs an engine that uses TRANSACTIONAL_MEMORY and a running transaction.
     * Inside the task, the set reports success and the value reads back. Outside it, reading
     * throws.
     */
    @Test
    void managedStateIsKeptInTransactionalMemoryInsideATransaction() throws Exception {
        Plain op = new Plain();
        StandInEngine engine = new StandInEngine(op, new StreamBaseURI("sb://localhost"));
        engine.setStorageMethod(StorageMethod.TRANSACTIONAL_MEMORY);
        engine.load("app.state", "<params/>");
        AbstractTransaction.forceTransactionalRuntime();
        new Task(() -> {
            assertTrue(op.setManagedState("count", 3));
            assertEquals(3, op.getManagedState("count"));
        }).executeTask();
        assertThrows(UnsupportedOperationException.class, () -> op.getManagedState("count"), "no active transaction");
    }

    /**
     * With no engine, a set returns false and a get returns null. With an engine whose storage
     * method was never set, a set inside a transaction throws.
     */
    @Test
    void managedStateNeedsTransactionalMemoryAndAnEngine() throws Exception {
        Plain op = new Plain();
        assertFalse(op.setManagedState("k", 1));
        assertNull(op.getManagedState("k"));
        new StandInEngine(op, new StreamBaseURI("sb://localhost")).load("app.heap", "<params/>");
        AbstractTransaction.forceTransactionalRuntime();
        new Task(() -> assertThrows(UnsupportedOperationException.class, () -> op.setManagedState("k", 1))).executeTask();
    }
}
