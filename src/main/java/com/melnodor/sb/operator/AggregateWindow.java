package com.melnodor.sb.operator;

/**
 * Base class for aggregate windows that carry a runtime environment object.
 *
 */
public abstract class AggregateWindow extends BaseAggregateWindow {

    /**
     * Kept fixed so serialized windows stay compatible.
     */
    private static final long serialVersionUID = 212271597109166877L;

    /**
     * Opaque to this class. It is only stored and returned.
     */
    private Object env;

    /**
     * Sets the runtime environment object.
     * @param env the runtime environment object
     */
    public final void setRuntimeEnv(final Object env) {
        this.env = env;
    }

    /**
     * Used to retrieve the runtime environment object
     * @return the runtime environment object
     */
    public final Object getEnv() {
        return env;
    }
}
