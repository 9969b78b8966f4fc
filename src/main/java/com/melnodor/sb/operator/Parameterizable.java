package com.melnodor.sb.operator;

/**
 * Marks the bean that holds an operator's parameters. An Operator that implements it is its own
 * parameters bean.
 */
public interface Parameterizable {
}
