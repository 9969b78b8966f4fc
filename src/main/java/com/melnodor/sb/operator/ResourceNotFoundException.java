package com.melnodor.sb.operator;

import com.melnodor.sb.StreamBaseException;

/**
 * A resource of the operator could not be found.
 */
public class ResourceNotFoundException extends StreamBaseException {
    private static final long serialVersionUID = 1L;

    public ResourceNotFoundException(String resourceName) {
        super("Resource not found: " + resourceName);
    }
}
