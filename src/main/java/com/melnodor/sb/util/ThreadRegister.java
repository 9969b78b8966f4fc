package com.melnodor.sb.util;

/**
 * Registers the threads that do an operator's work with the engine.
 */
public interface ThreadRegister {
    void registerThread(String name);

    void unregisterThread();
}
