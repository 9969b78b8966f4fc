package com.melnodor.sb.operator;

/**
 * Access to a table of the application.
 */
public interface TableAccessor {
}
