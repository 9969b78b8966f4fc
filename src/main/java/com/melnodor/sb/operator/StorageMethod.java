package com.melnodor.sb.operator;

/**
 * Where the engine keeps an operator's data.
 */
public enum StorageMethod {
    HEAP, TRANSACTIONAL_MEMORY
}
