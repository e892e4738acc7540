package com.amazonaws.ivs.broadcast;

/**
 * An object holding resources that release() frees.
 */
public interface Releasable {
    void release();
}
