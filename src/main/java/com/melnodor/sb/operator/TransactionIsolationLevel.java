package com.melnodor.sb.operator;

/**
 * The isolation level that applies to an operator's data.
 */
public enum TransactionIsolationLevel {
    NONE, SERIALIZABLE, READ_COMMITTED
}
