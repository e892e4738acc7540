package com.amazonaws.ivs.broadcast;

/**
 * A callback taking one value.
 */
public interface TypedLambda<T> {
    void op(T value);
}
