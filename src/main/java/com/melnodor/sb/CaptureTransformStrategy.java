package com.melnodor.sb;

/**
 * How captured schemas are built.
 */
public enum CaptureTransformStrategy {
    FLATTEN, RAW
}
