/*
 * The checked exception at the root of the API's exceptions. Its constructors take a message, a
 * message with a cause, or a cause alone, and pass each to Exception.
 */
package com.melnodor.sb;

/**
 * The checked exception of the operator API.
 */
public class StreamBaseException extends Exception {
    private static final long serialVersionUID = 1L;

    public StreamBaseException(String message) {
        super(message);
    }

    public StreamBaseException(String message, Throwable cause) {
        super(message, cause);
    }

    public StreamBaseException(Throwable cause) {
        super(cause);
    }
}
