/*
 * Wraps an engine address as a string. toString returns it unchanged, and nothing parses or checks
 * it.
 */
package com.melnodor.sb.client;

import java.io.Serializable;

/**
 * The address of an engine.
 */
public class StreamBaseURI implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String uri;

    public StreamBaseURI(String uri) {
        this.uri = uri;
    }

    @Override
    public String toString() {
        return uri;
    }
}
