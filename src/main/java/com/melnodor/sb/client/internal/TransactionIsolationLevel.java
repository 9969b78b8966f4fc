package com.melnodor.sb.client.internal;

import com.kabira.platform.Transaction;

/**
 * The isolation level of a transaction; NONE means that no level was chosen.
 */
public enum TransactionIsolationLevel {
    NONE, SERIALIZABLE, READ_COMMITTED;

    public static TransactionIsolationLevel getDefaultValue() {
        return SERIALIZABLE;
    }

    /** The platform's properties for a transaction with the given id at this level. */
    public Transaction.Properties createTransactionProperties(String id) {
        Transaction.Properties properties = new Transaction.Properties();
        properties.setTransactionName(id);
        properties.setIsolationLevel(name());
        return properties;
    }
}
