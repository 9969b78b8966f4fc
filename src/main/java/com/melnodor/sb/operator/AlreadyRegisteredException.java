package com.melnodor.sb.operator;

import com.melnodor.sb.StreamBaseException;

/**
 * A shared object is already registered under the key.
 */
public class AlreadyRegisteredException extends StreamBaseException {
    private static final long serialVersionUID = 1L;

    public AlreadyRegisteredException(String message) {
        super(message);
    }
}
