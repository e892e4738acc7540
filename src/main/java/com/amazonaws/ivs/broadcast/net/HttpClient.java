package com.amazonaws.ivs.broadcast.net;

/**
 * An HTTP client the native side makes requests through.
 */
public interface HttpClient {
}
