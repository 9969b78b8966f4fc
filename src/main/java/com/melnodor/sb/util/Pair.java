/*
 * An immutable two-value holder that also serves as a Map.Entry, with first as the key and second
 * as the value. setValue always throws.
 */
package com.melnodor.sb.util;

import java.util.Map;

/**
 * Two values. A pair is a Map.Entry, the first value its key.
 */
public final class Pair<A, B> implements Map.Entry<A, B> {
    public final A first;
    public final B second;

    /**
     * The constructor is private, so create is the only way to build a pair, and its type
     * arguments are inferred from the values.
     */
    private Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public static <A, B> Pair<A, B> create(A first, B second) {
        return new Pair<>(first, second);
    }

    @Override
    public A getKey() {
        return first;
    }

    @Override
    public B getValue() {
        return second;
    }

    @Override
    public B setValue(B value) {
        throw new UnsupportedOperationException("A Pair cannot be changed");
    }
}
