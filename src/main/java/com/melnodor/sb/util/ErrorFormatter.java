/*
 * Joins a throwable's message with each cause's message, separated by ": ". A null message prints
 * as "null", and an exception "outer" wrapping IOException("x") gives "outer: x".
 */
package com.melnodor.sb.util;

/**
 * Formats a throwable with its causes.
 */
public final class ErrorFormatter {
    private ErrorFormatter() {
    }

    public static String format(Throwable t) {
        StringBuilder sb = new StringBuilder(String.valueOf(t.getMessage()));
        for (Throwable cause = t.getCause(); cause != null; cause = cause.getCause()) {
            sb.append(": ").append(cause.getMessage());
        }
        return sb.toString();
    }
}
