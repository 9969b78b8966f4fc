package com.melnodor.sb.util.internal;

/**
 * Settings read from system properties.
 */
public final class InternalProperties {
    private InternalProperties() {
    }

    public static final class StreamBase {
        /** When true, operator shutdown does not wait for registered runnables to return. */
        public static final boolean OPERATOR_UNSYNCHRONIZED_SHUTDOWN =
                Boolean.getBoolean("streambase.operator.unsynchronized-shutdown");

        private StreamBase() {
        }
    }
}
