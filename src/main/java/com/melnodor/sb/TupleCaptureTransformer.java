package com.melnodor.sb;

/**
 * Transforms captured tuples; the engine hands one out per capture schema.
 */
public class TupleCaptureTransformer {
}
