package com.amazonaws.ivs.broadcast.experiments;

/**
 * Data of an experimental feature, carried in a BroadcastConfiguration for the native side.
 */
public class ExperimentData {
}
