package com.melnodor.sb;

/**
 * Thrown for a tuple that cannot be read or written, such as a field that its schema lacks.
 */
public class TupleException extends StreamBaseException {
    private static final long serialVersionUID = 1L;

    public TupleException(String message) {
        super(message);
    }
}
