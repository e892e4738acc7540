/*
 * Filters logging through Android's Log under one tag. A message is written when the system
 * verbose check passed at class load, or when the level set by setLogLevel is at or below the
 * message's priority.
 */
package com.amazonaws.ivs.broadcast;

import android.util.Log;

class Logging {
    static final String TAG = "AmazonIVS";
    /**
     * Read once when the class loads, so later changes to the log property are not seen; while it
     * is true, every level is written.
     */
    private final static boolean VERBOSE = Log.isLoggable(TAG, Log.VERBOSE);
    /**
     * Defaults to ERROR. With setLogLevel(Log.WARN), e and w calls print while i, d and v do not,
     * because Log priorities rise from VERBOSE to ERROR.
     */
    private static int logLevel = Log.ERROR;

    private Logging() {
    }

    static void setLogLevel(int level) {
        logLevel = level;
    }

    static boolean isVerbose() {
        return VERBOSE;
    }

    static void e(String msg) {
        if (VERBOSE || logLevel <= Log.ERROR)
            Log.e(TAG, msg);
    }

    static void e(String msg, Throwable t) {
        if (VERBOSE || logLevel <= Log.ERROR)
            Log.e(TAG, msg, t);
    }

    static void d(String msg) {
        if (VERBOSE || logLevel <= Log.DEBUG)
            Log.d(TAG, msg);
    }

    static void d(String msg, Throwable t) {
        if (VERBOSE || logLevel <= Log.DEBUG)
            Log.d(TAG, msg, t);
    }

    static void w(String msg) {
        if (VERBOSE || logLevel <= Log.WARN)
            Log.w(TAG, msg);
    }

    static void w(String msg, Throwable t) {
        if (VERBOSE || logLevel <= Log.WARN)
            Log.w(TAG, msg, t);
    }

    static void w(Throwable t) {
        if (VERBOSE || logLevel <= Log.WARN)
            Log.w(TAG, t);
    }

    static void i(String msg) {
        if (VERBOSE || logLevel <= Log.INFO)
            Log.i(TAG, msg);
    }

    static void i(String msg, Throwable t) {
        if (VERBOSE || logLevel <= Log.INFO)
            Log.i(TAG, msg, t);
    }

    static void v(String msg) {
        if (VERBOSE || logLevel <= Log.VERBOSE)
            Log.v(TAG, msg);
    }

    static void v(String msg, Throwable t) {
        if (VERBOSE || logLevel <= Log.VERBOSE)
            Log.v(TAG, msg, t);
    }
}
