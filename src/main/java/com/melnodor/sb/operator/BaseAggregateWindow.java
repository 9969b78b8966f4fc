package com.melnodor.sb.operator;

import java.io.Serializable;

/**
 * Root of the aggregate windows.
 */
public abstract class BaseAggregateWindow implements Serializable {
    private static final long serialVersionUID = 1L;
}
