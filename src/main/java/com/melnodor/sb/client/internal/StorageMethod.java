package com.melnodor.sb.client.internal;

/**
 * Where the engine keeps stateful data.
 */
public enum StorageMethod {
    HEAP, TRANSACTIONAL_MEMORY
}
