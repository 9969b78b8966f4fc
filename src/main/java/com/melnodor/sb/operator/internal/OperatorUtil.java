/*
 * Maps the internal storage and isolation enums to the public ones by looking up the same constant
 * name.
 */
package com.melnodor.sb.operator.internal;

import com.melnodor.sb.operator.StorageMethod;
import com.melnodor.sb.operator.TransactionIsolationLevel;

/**
 * Translates the engine's internal enums to the public ones.
 */
public final class OperatorUtil {
    private OperatorUtil() {
    }

    public static StorageMethod translateToExternal(com.melnodor.sb.client.internal.StorageMethod method) {
        // valueOf throws IllegalArgumentException for a name the public enum lacks. The shown
        // enums both hold HEAP and TRANSACTIONAL_MEMORY.
        return StorageMethod.valueOf(method.name());
    }

    public static TransactionIsolationLevel translateToExternal(com.melnodor.sb.client.internal.TransactionIsolationLevel level) {
        return TransactionIsolationLevel.valueOf(level.name());
    }
}
