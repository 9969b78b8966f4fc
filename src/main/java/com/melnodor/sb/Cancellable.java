package com.melnodor.sb;

/**
 * A handle on scheduled work that can be cancelled.
 */
public interface Cancellable {
    void cancel();
}
