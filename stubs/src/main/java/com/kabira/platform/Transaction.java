package com.kabira.platform;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the transactional platform's Transaction (the platform is not part of this
 * project). A transaction is active on the thread that runs it, for as long as {@link #run()} runs.
 */
public abstract class Transaction {
    private static final ThreadLocal<String> CURRENT = new ThreadLocal<>();
    private static final AtomicLong COUNTER = new AtomicLong();
    private final String name;

    /** The transaction's settings. */
    public static class Properties {
        private String transactionName;
        private String isolationLevel;

        public void setTransactionName(String transactionName) {
            this.transactionName = transactionName;
        }

        public String getTransactionName() {
            return transactionName;
        }

        public void setIsolationLevel(String isolationLevel) {
            this.isolationLevel = isolationLevel;
        }

        public String getIsolationLevel() {
            return isolationLevel;
        }
    }

    /** Thrown by {@link #run()} to abort the transaction. */
    public static class Rollback extends Exception {
        private static final long serialVersionUID = 1L;

        public Rollback(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /** Carries whatever ended a transaction's {@link #run()} out of {@link #execute}. */
    public static class InvocationRunException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public InvocationRunException(Throwable cause) {
            super(cause);
        }
    }

    public Transaction(String name) {
        this.name = name;
    }

    protected abstract void run() throws Rollback;

    /** Runs {@link #run()} inside a new transaction on this thread. */
    public void execute(Properties properties) {
        String txName = properties == null || properties.getTransactionName() == null ? name : properties.getTransactionName();
        CURRENT.set(txName + ":" + COUNTER.incrementAndGet());
        try {
            run();
        } catch (Throwable t) {
            throw new InvocationRunException(t);
        } finally {
            CURRENT.remove();
        }
    }

    public static boolean isActive() {
        return CURRENT.get() != null;
    }

    /** The identifier of the transaction active on this thread. */
    public static String getIdentifier() {
        String id = CURRENT.get();
        if (id == null) {
            throw new IllegalStateException("No active transaction");
        }
        return id;
    }
}
