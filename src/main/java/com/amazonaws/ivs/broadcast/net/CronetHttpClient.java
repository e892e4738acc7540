/*
 * A lazily created, shared HttpClient, and getInstance does not use the context it is given.
 */
package com.amazonaws.ivs.broadcast.net;

import android.content.Context;

/**
 * HttpClient on Cronet; HttpClientFactory never marks it supported.
 */
public class CronetHttpClient implements HttpClient {
    private static CronetHttpClient instance;

    /**
     * Synchronized, so two threads that both find the instance null cannot each create one.
     */
    public static synchronized HttpClient getInstance(Context context) {
        if (instance == null) {
            instance = new CronetHttpClient();
        }
        return instance;
    }
}
