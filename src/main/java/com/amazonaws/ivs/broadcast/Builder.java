package com.amazonaws.ivs.broadcast;

/**
 * Edits a value and returns the result, as used by the configuration's with and changing.
 */
public interface Builder<T> {
    T op(T value);
}
